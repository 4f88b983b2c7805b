// Stand-in for SmartCropper's CropImageView: an ImageView with four draggable crop points and a perspective crop.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix toBitmap = new Matrix();
    private final float[] point = new float[2];
    private Bitmap bitmap;
    private Point[] points;
    private int dragging = -1;

    /**
     * Unlike SmartCropper's view, the stub reads none of the library's own XML attributes, so the
     * line colour and width stay fixed.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.CYAN);
    }

    /** The crop points start on the image's corners. */
    public void setImageToCrop(Bitmap bitmap) {
        // SmartCropper scans the bitmap here to detect the document's borders when auto-scan is
        // on, while this stub does no detection at all.
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        setCropPoints(new Point[]{new Point(0, 0), new Point(bitmap.getWidth(), 0),
                new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(0, bitmap.getHeight())});
    }

    /** Four points in the image's pixels, clockwise from top-left. */
    public void setCropPoints(Point[] points) {
        this.points = points;
        invalidate();
    }

    /** True when the four points make a convex quadrilateral. */
    public boolean canRightCrop() {
        if (bitmap == null || points == null || points.length != 4) return false;
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = points[i], b = points[(i + 1) % 4], c = points[(i + 2) % 4];
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            if (cross == 0 || (sign != 0 && Long.signum(cross) != sign)) return false;
            sign = Long.signum(cross);
        }
        return true;
    }

    /** The quadrilateral straightened into a rectangle as wide and high as its longer opposite sides; null when it cannot be. */
    public Bitmap crop() {
        if (!canRightCrop()) return null;
        int width = (int) Math.max(distance(points[0], points[1]), distance(points[3], points[2]));
        int height = (int) Math.max(distance(points[0], points[3]), distance(points[1], points[2]));
        float[] src = new float[8];
        for (int i = 0; i < 4; i++) {
            src[2 * i] = points[i].x;
            src[2 * i + 1] = points[i].y;
        }
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        if (width < 1 || height < 1 || !matrix.setPolyToPoly(src, 0, dst, 0, 4)) return null;
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || points == null) return;
        float[] shown = new float[8];
        for (int i = 0; i < 4; i++) {
            shown[2 * i] = points[i].x;
            shown[2 * i + 1] = points[i].y;
        }
        getImageMatrix().mapPoints(shown);
        Path path = new Path();
        path.moveTo(shown[0], shown[1]);
        for (int i = 1; i < 4; i++) path.lineTo(shown[2 * i], shown[2 * i + 1]);
        path.close();
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawPath(path, linePaint);
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) canvas.drawCircle(shown[2 * i], shown[2 * i + 1], radius, linePaint);
        canvas.restore();
    }

    /** A touch near a point drags it within the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || points == null) return false;
        getImageMatrix().invert(toBitmap);
        point[0] = event.getX() - getPaddingLeft();
        point[1] = event.getY() - getPaddingTop();
        toBitmap.mapPoints(point);
        int x = Math.round(Math.max(0, Math.min(bitmap.getWidth(), point[0])));
        int y = Math.round(Math.max(0, Math.min(bitmap.getHeight(), point[1])));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float[] reach = {32 * getResources().getDisplayMetrics().density, 0};
            toBitmap.mapVectors(reach);
            dragging = -1;
            for (int i = 0; i < 4; i++) {
                if (Math.hypot(points[i].x - x, points[i].y - y) < Math.abs(reach[0])) dragging = i;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging >= 0) {
            points[dragging] = new Point(x, y);
            invalidate();
        } else {
            dragging = -1;
        }
        return dragging >= 0;
    }
}

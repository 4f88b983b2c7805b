// Stand-in for BottomSheetLayout: a FrameLayout that slides between a collapsed strip (56dp) and its full height.
package com.qhutch.bottomsheetlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    public interface OnProgressListener {
        /** 0 collapsed, 1 expanded. */
        void onProgress(float progress);
    }

    private final float collapsedHeight;
    private OnProgressListener listener;
    private ValueAnimator animator;
    private float progress;
    private boolean expanded;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = 56 * getResources().getDisplayMetrics().density;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        slideTo(true);
    }

    public void collapse() {
        slideTo(false);
    }

    public void toggle() {
        slideTo(!expanded);
    }

    private void slideTo(boolean expand) {
        expanded = expand;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, expand ? 1 : 0).setDuration(300);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            place();
            if (listener != null) listener.onProgress(progress);
        });
        animator.start();
    }

    private void place() {
        setTranslationY((1 - progress) * Math.max(0, getHeight() - collapsedHeight));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }
}

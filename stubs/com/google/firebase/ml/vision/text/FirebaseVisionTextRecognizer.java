// Stand-in for ML Kit's FirebaseVisionTextRecognizer: Tesseract (Tess4J over Debian's tesseract-ocr) reads the image.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import net.sourceforge.tess4j.Tesseract;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class FirebaseVisionTextRecognizer {

    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    private final FirebaseVisionCloudTextRecognizerOptions options;

    public FirebaseVisionTextRecognizer(FirebaseVisionCloudTextRecognizerOptions options) {
        this.options = options;
    }

    /** Recognized at once; the result reaches the listeners on the main looper. */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        try {
            // OCR runs on the calling thread and blocks it, whereas ML Kit sends the image to the
            // cloud and returns a pending task.
            Tesseract tesseract = new Tesseract();
            tesseract.setDatapath(TESSDATA);
            // Only English and Russian are read here, whereas the cloud recognizer detects the
            // language itself.
            tesseract.setLanguage("eng+rus");
            // sparse text (1) or a fully automatic page layout (dense, 2)
            tesseract.setPageSegMode(options.modelType == 1 ? 11 : 3);
            List<String> lines = new ArrayList<>();
            for (String line : tesseract.doOCR(toBufferedImage(image.getBytes())).split("\n")) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            return Tasks.forResult(new FirebaseVisionText(String.join(System.lineSeparator(), lines)));
        } catch (Exception e) {
            return Tasks.forException(e);
        } catch (LinkageError e) {
            return Tasks.forException(new IllegalStateException("Tesseract cannot be loaded", e));
        }
    }

    /** JPEG and PNG are read directly; other formats (WEBP) through Android's decoder. */
    private static BufferedImage toBufferedImage(byte[] bytes) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) return image;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IllegalArgumentException("The image cannot be decoded");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}

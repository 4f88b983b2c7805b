// Stand-in for ML Kit's FirebaseVisionImage: the bytes of an image file.
package com.google.firebase.ml.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseVisionImage {

    private final byte[] bytes;

    private FirebaseVisionImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public static FirebaseVisionImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null) throw new FileNotFoundException(String.valueOf(imageUri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new FirebaseVisionImage(out.toByteArray());
        }
    }

    /** For the recognizer. */
    public byte[] getBytes() {
        return bytes;
    }
}

// Stand-in for ML Kit's FirebaseVisionText: the recognized lines, joined by the line separator.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionText {

    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

// Stand-in for ML Kit's FirebaseVisionCloudTextRecognizerOptions: sparse (1) or dense (2) text.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionCloudTextRecognizerOptions {

    final int modelType;

    private FirebaseVisionCloudTextRecognizerOptions(int modelType) {
        this.modelType = modelType;
    }

    public static class Builder {

        private int modelType = 1;

        public Builder setModelType(int modelType) {
            this.modelType = modelType;
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions(modelType);
        }
    }
}

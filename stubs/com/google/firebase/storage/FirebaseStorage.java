// Stand-in for Firebase Storage's FirebaseStorage: a bucket kept in a local folder.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    /** Folder that holds the bucket; a test may set it. Unset: system property "firebase.storage.root", else files/firebase-storage. */
    public static volatile File localRoot;

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File root() {
        if (localRoot != null) return localRoot;
        String property = System.getProperty("firebase.storage.root");
        return property != null ? new File(property) : new File(app().getFilesDir(), "firebase-storage");
    }

    /** The running application: there is no FirebaseApp to hand one over. */
    static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}

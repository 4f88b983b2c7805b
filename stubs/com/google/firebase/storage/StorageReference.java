// Stand-in for Firebase Storage's StorageReference: a path in the local bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    public UploadTask putStream(InputStream stream) {
        return putStream(stream, null);
    }

    public UploadTask putStream(final InputStream stream, StorageMetadata metadata) {
        // the content type is not kept: no caller reads it back
        return new UploadTask(StorageTask.run(() -> {
            store(stream);
            return new UploadTask.TaskSnapshot();
        }));
    }

    public UploadTask putFile(final Uri uri, StorageMetadata metadata) {
        return new UploadTask(StorageTask.run(() -> {
            try (InputStream in = FirebaseStorage.app().getContentResolver().openInputStream(uri)) {
                store(in);
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(StorageTask.run(() -> {
            try (InputStream in = new FileInputStream(existing()); OutputStream out = new FileOutputStream(destination)) {
                copy(in, out);
            }
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    public StreamDownloadTask getStream(final StreamDownloadTask.StreamProcessor processor) {
        return new StreamDownloadTask(StorageTask.run(() -> {
            StreamDownloadTask.TaskSnapshot snapshot = new StreamDownloadTask.TaskSnapshot();
            try (InputStream in = new FileInputStream(existing())) {
                processor.doInBackground(snapshot, in);
            }
            return snapshot;
        }));
    }

    public Task<StorageMetadata> getMetadata() {
        return StorageTask.run(() -> new StorageMetadata(existing().length()));
    }

    public Task<Uri> getDownloadUrl() {
        return StorageTask.run(() -> Uri.fromFile(existing()));
    }

    public Task<Void> delete() {
        return StorageTask.run(() -> {
            if (!existing().delete()) throw new IOException("Could not delete " + this);
            return null;
        });
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    private File existing() throws FileNotFoundException {
        File file = file();
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
        return file;
    }

    /** Written beside the object, then renamed over it, so a reader never sees half a file. */
    private void store(InputStream in) throws IOException {
        File file = file();
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Could not create " + parent);
        File part = new File(parent, file.getName() + ".part" + Thread.currentThread().getId());
        try (OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Could not write " + this);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}

// Stand-in for Firebase Storage's StreamDownloadTask: an object of the local bucket folder handed to a processor as a stream.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public interface StreamProcessor {
        void doInBackground(TaskSnapshot state, InputStream stream) throws IOException;
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

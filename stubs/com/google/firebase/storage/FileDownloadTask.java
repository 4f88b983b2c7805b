// Stand-in for Firebase Storage's FileDownloadTask: a copy from the local bucket folder to a file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /**
     * Carries no byte counts in this stub, unlike Firebase's snapshot.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

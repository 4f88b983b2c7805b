/*
 * Deletes a Firebase Storage object when its metadata reports a size of zero bytes, and leaves any
 * non-empty file alone.
 */
package business.card.holder.andreyam.ru.firebase

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference

class CleanupMetadataListener(private val storageRef: StorageReference, private val fileName: String)
    : OnSuccessListener<StorageMetadata> {

    override fun onSuccess(storageMetadata: StorageMetadata) {
        if (storageMetadata.sizeBytes == 0L) {
            // The delete task is not awaited, so the log line below is written before the deletion
            // finishes.
            storageRef.delete()
            Log.i("MyLog", "$fileName was deleted")
        }
    }
}

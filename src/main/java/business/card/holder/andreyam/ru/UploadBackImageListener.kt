/*
 * Success listener for a storage upload task; it receives the local file at construction so it can
 * act on that file once the upload finishes.
 */
package business.card.holder.andreyam.ru

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import org.apache.commons.io.FileUtils

import java.io.File

class UploadBackImageListener(storage: StorageReference, reference: StorageMetadata, private val file: File) : OnSuccessListener<UploadTask.TaskSnapshot>
{
    /**
     * Logs completion, then deletes the uploaded temp file.
     */
    override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
        Log.i("MyLog", "uploadBackImage - Complete")
        // deleteQuietly never throws, so a missing or undeletable file leaves the callback
        // unaffected.
        FileUtils.deleteQuietly(file)
    }
}

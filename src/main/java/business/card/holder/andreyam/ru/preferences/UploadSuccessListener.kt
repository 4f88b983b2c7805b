/*
 * Logs a fixed message when a database upload succeeds. CategoryUploadThread attaches it to each
 * upload task it creates.
 */
package business.card.holder.andreyam.ru.preferences

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask

object UploadSuccessListener : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
        Log.i("MyLog", "uploadDb - Success")
    }

    val instance get() = this
}

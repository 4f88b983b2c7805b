/*
 * Logs a file's name once its Firebase Storage download to a local file succeeds, and does nothing
 * else.
 */
package business.card.holder.andreyam.ru.firebase

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask

class DownloadSuccessListener(private val fileName: String)
    : OnSuccessListener<FileDownloadTask.TaskSnapshot> {

    override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot) {
        Log.i("MyLog", "$fileName - OnSuccessListener")
    }
}

package business.card.holder.andreyam.ru.preferences

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask

/**
 * Shared listener. It only logs success under the tag MyLog.
 */
object UploadSuccessListener : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
        Log.i("MyLog", "uploadDb - Success")
    }
}

package business.card.holder.andreyam.ru.preferences

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

/**
 * Only logs a fixed message. The exception's details are not logged.
 */
object UploadFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.i("MyLog", "uploadDb - Fail")
    }
}

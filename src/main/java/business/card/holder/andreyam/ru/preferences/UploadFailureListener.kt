/*
 * Logs a fixed message when a database upload fails, without the exception details.
 */
package business.card.holder.andreyam.ru.preferences

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object UploadFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.i("MyLog", "uploadDb - Fail")
    }

    val instance get() = this
}

/*
 * Failure listener for uploads that logs one info line and discards the exception; the companion
 * holds one shared instance.
 */
package business.card.holder.andreyam.ru

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

class UploadFailureListener : OnFailureListener
{
    override fun onFailure(ex: Exception) { Log.i("MyLog", "uploadDb - Fail") }

    companion object
    {
        val instance = UploadFailureListener()
    }
}

package business.card.holder.andreyam.ru.preferences

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal class UploadFailureListener : OnFailureListener {
    /**
     * Only a fixed message is logged, and the upload is not retried.
     */
    override fun onFailure(exception: Exception) {
        Log.i("MyLog", "uploadDb - Fail")
    }

    companion object {
        /**
         * Holds no state, so one shared instance serves every upload.
         */
        val instance = UploadFailureListener()
    }

}

/*
 * A single shared listener that logs the message of any failed Task it is attached to.
 */
package business.card.holder.andreyam.ru.firebase

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object FailureLogger : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.i("MyLog", "OnFailureListener  : msg - " + exception.message)
    }
}

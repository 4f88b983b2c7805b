/*
 * Helpers shared by the preference tests. idle() advances the paused main looper by virtual time;
 * answer() drives the most recent MaterialDialog; laidOut() and tapRow() give a RecyclerView a
 * size so its rows exist; texts() gathers TextView texts by id; signIn() and signOut() set and
 * clear the folder FirebaseStorage.localRoot points at, and must be paired.
 */
package business.card.holder.andreyam.ru.preferences

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the main-looper tasks due within ms of virtual time; 0 runs only those due now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Types into the dialog on screen (if given) and presses one of its buttons. */
fun answer(button: WhichButton, text: String? = null) {
    // Throws ClassCastException if the newest dialog is not a MaterialDialog.
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    if (text != null) dialog.getInputField().setText(text)
    dialog.getActionButton(button).performClick()
    idle(1000)
}

fun RecyclerView.laidOut() = apply {
    // 0 is MeasureSpec.UNSPECIFIED; without a layout pass no view holders exist and tapRow's !!
    // throws.
    measure(0, 0)
    layout(0, 0, 1000, 2000)
}

fun RecyclerView.tapRow(position: Int) {
    laidOut().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/**
 * Depth-first in child order, so texts come out in hierarchy order.
 */
fun View.texts(id: Int): List<String> =
    if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts(id) }
    else if (this.id == id && this is android.widget.TextView) listOf(text.toString()) else emptyList()

/** Signs user "u1" in, with the bucket in the given folder; undone by signOut(). */
fun signIn(bucket: File) {
    FirebaseStorage.localRoot = bucket
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("u1", null))
}

fun signOut() {
    FirebaseAuth.getInstance().signOut()
    FirebaseStorage.localRoot = null
}

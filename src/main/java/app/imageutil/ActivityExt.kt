/*
 * Provides activity-wide UI helpers: short and long toasts, two blocking error dialogs that end
 * the activity, and transition animations chosen from a stored preference. The dialog helpers and
 * the transition helpers are independent of each other, and the aliases at the end only forward to
 * them. Each transition helper must run right after the activity starts another activity or
 * finishes, because overridePendingTransition only affects the transition that was just requested.
 */
package app.imageutil

import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss

fun AppCompatActivity.showToast (text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun AppCompatActivity.showToastLong (text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

fun AppCompatActivity.cardIsNotAvailable() {
    val modeAlert = MaterialDialog(this).apply {
        title(R.string.title_card_unavailable)
        message(R.string.msg_card_unavailable)
        // Not cancelable, so back presses and outside taps cannot close it; the only ways out are
        // the button or a programmatic dismiss, and both lead to finish().
        cancelable(false)
        positiveButton(R.string.exitString) {
            finish()
        }
        onDismiss {
            finish()
        }

    }
    modeAlert.show()
}

fun AppCompatActivity.storageIsNotAvailable() {
    val modeAlert = MaterialDialog(this).apply {
        title(R.string.msg_storage_title)
        message(R.string.msg_storage_unavailable)
        cancelable(false)
        positiveButton(R.string.exitString) { finish() }
        onDismiss { finish() }

    }
    modeAlert.show()
}

fun AppCompatActivity.setupTransitionAnimations() {
    // The stored value is a string: "0" and "1" pick the long animations, while the default "2" or
    // any other value falls to the slide-up and fade pair.
    val animPair = when(PreferenceManager.getDefaultSharedPreferences(
        this).getString(getString(R.string.key_card_view_transition), "2")) {
        "0" -> Pair(R.anim.ascend_long, R.anim.descend_long)
        "1" -> Pair(R.anim.xml_appear_long, R.anim.xml_fade_exit_long)
        else -> Pair(R.anim.slide_in_up, R.anim.fade_out)
    }
    overridePendingTransition(animPair.first, animPair.second)
}

fun AppCompatActivity.setupExitTransitionAnimations() {
    // Uses exactly the same mapping as the enter helper, so a given setting plays the same pair on
    // exit.
    val animPair = when(PreferenceManager.getDefaultSharedPreferences(
        this).getString(getString(R.string.key_card_view_transition), "2")) {
        "0" -> Pair(R.anim.ascend_long, R.anim.descend_long)
        "1" -> Pair(R.anim.xml_appear_long, R.anim.xml_fade_exit_long)
        else -> Pair(R.anim.slide_in_up, R.anim.fade_out)
    }
    overridePendingTransition(animPair.first, animPair.second)
}

fun AppCompatActivity.setupCardViewTransitionAnimations() {
    val cardViewEnterAnim = when(PreferenceManager.getDefaultSharedPreferences(
        this).getString(getString(R.string.key_card_view_transition), "2")) {
        "0" -> R.anim.card_enter
        "1" -> R.anim.slide_in_left
        else -> R.anim.appear
    }
    // Only the entering card animation varies with the setting; the leaving activity always stays
    // still under it.
    overridePendingTransition(cardViewEnterAnim, R.anim.still)
}

// The same helpers under the names other files call them by
fun AppCompatActivity.finishActivityByError() = cardIsNotAvailable()
fun showStorageDirError(activity: AppCompatActivity) = activity.storageIsNotAvailable()
fun AppCompatActivity.showStorageError() = storageIsNotAvailable()
fun showCardUnavailableDialog(activity: AppCompatActivity) = activity.cardIsNotAvailable()
fun showStorageUnavailableDialog(activity: AppCompatActivity) = activity.storageIsNotAvailable()
fun applyExitTransition(activity: AppCompatActivity) = activity.setupExitTransitionAnimations()

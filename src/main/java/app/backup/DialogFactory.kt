/*
 * Builds two non-cancelable dialogs for MainViewActivity that both show the free-version title and
 * description. One adds a "do not remind" checkbox whose state is saved as "full_version_dialog"
 * when OK is pressed. Dialogs are returned unshown, and the caller must show them. A null activity
 * throws at the !! in either builder.
 */
package app.backup

import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked

class DialogFactory(private val activity: MainViewActivity?) {


    fun createFullVersionDialog(): MaterialDialog {
        val builder = MaterialDialog(activity!!)
        builder.title(R.string.free_version)
        builder.message(R.string.full_version_descriptor)
        builder.cancelOnTouchOutside(false)
        builder.cancelable(false)
        // The checkbox starts unchecked. CheckedListener ignores changes, because the state is
        // read only once OK is pressed.
        builder.checkBoxPrompt(R.string.dialog_not_remind, null, false,
                CheckedListener)
        builder.positiveButton(R.string.ok) {
            val sharedPref = activity.sharedPref
            val editor = sharedPref.edit()
            // Saves true when the box was ticked and false otherwise. Closing without OK is
            // impossible since the dialog is non-cancelable.
            editor.putBoolean("full_version_dialog", it.isCheckPromptChecked())
                    .apply()
        }

        return builder
    }


    fun createConfirmDialog(): MaterialDialog {
        val builder = MaterialDialog(activity!!)
        builder.title(R.string.free_version)
        builder.message(R.string.full_version_descriptor)
        builder.cancelOnTouchOutside(false)
        builder.cancelable(false)
        builder.positiveButton(R.string.ok)
        return builder
    }

    /**
     * Implements Function1 directly so it can be passed as the checkbox callback, and it does
     * nothing with the value.
     */
    internal object CheckedListener : Function1<Boolean, Unit> {
        fun onChecked(checked: Boolean) {}

        override fun invoke(checked: Boolean): Unit = onChecked(checked)

    }

}

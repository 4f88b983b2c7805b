/*
 * Handles text typed into the custom label dialog for one phone entry of AddCardActivity, reaching
 * the activity and index through the TextEntryCallback passed in.
 */
package business.card.holder.andreyam.ru

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled

class InputConfirmListener(private val entry: TextEntryCallback) : (MaterialDialog, CharSequence) -> Unit
{
    override fun invoke(entryDialog: MaterialDialog, text: CharSequence) { applyInput(entryDialog, text) }

    fun applyInput(entryDialog: MaterialDialog, text: CharSequence)
    {
        // Empty text disables the positive button, and any other text enables it.
        entryDialog.setActionButtonEnabled(WhichButton.POSITIVE, text.isNotEmpty())
        AddCardActivity.getPhoneLabel(entry.activity)[entry.index] = text.toString()
        // Copies the phone label just written, so both arrays hold the same string at this index
        // before the hint is refreshed.
        AddCardActivity.getCustomLabel(entry.activity)[entry.index] = AddCardActivity.getPhoneLabel(entry.activity)[entry.index]
        AddCardActivity.updatePhoneHintFor(entry.activity, entry.index)
    }
}

/*
 * Reacts to a choice in a phone label list for one phone entry of AddCardActivity. The last option
 * opens a text input dialog handled by InputConfirmListener, and any other option stores the
 * chosen text as the label and sets the phone type.
 */
package business.card.holder.andreyam.ru

import android.provider.ContactsContract
import android.text.InputType

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input

import java.util.ArrayList

class TextEntryCallback(val activity: AddCardActivity, val options: ArrayList<*>, val index: Int)
    : (MaterialDialog, Int, String) -> Unit
{
    override fun invoke(dialog: MaterialDialog, which: Int, text: String)
    {
        onTextEntered(dialog, which, text)
    }

    fun onTextEntered(dialog: MaterialDialog, which: Int,  text: String)
    {
        // The last option asks the user for a custom label
        if (which == options.size - 1)
        {
            // This callback is handed to InputConfirmListener so the typed label goes to the same
            // activity and index.
            MaterialDialog(activity.getAppContext())
            .title(R.string.cp_product_for_label)
            .input(hintRes = R.string.cp_product_label, inputType = InputType.TYPE_CLASS_TEXT,
                   waitForPositiveButton = true, callback = InputConfirmListener(this))
            .show()
        }
        else
        {
            AddCardActivity.getPhoneLabel(activity)[index] = text
            AddCardActivity.updatePhoneHintFor(activity, index)

            // Indices 0 to 4 map through the default type table, and any other index that is not
            // last gets TYPE_OTHER; with seven options, index 5 gets TYPE_OTHER and index 6 opens
            // the input dialog.
            if (which < 5)
                AddCardActivity.getPhoneType(activity)[index] =  AddCardActivity.getDefaultPhoneType(activity)[which]
            else
                AddCardActivity.getPhoneType(activity)[index]= ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
        }
    }
}

package business.card.holder.andreyam.ru

import android.util.Log

import com.cardholder.app.core.common.service.MessageEvent

import d.a.a.d_2
import d.g.a.a.j.e_2
import d.g.a.a.j.f_2
import d.g.a.a.j.g_2
import d.g.a.a.j.k
import d.g.b.s.m
import d.g.b.s.n0

import java.util.ArrayList

class EditCardActivity {

    /**
     * The upload outcome is recorded on EditCardActivity, where hasPendingUpload reads it.
     */
    object OnUploadSuccess : g_2<m>{
        override fun a(uri: m) {
            EditCardActivity.setUploadSuccessful(true)
        }
    }
    object OnUploadFailure : f_2{
        override fun onFailure(e: Exception) {
            EditCardActivity.setUploadSuccessful(false)
        }
    }
    /**
     * The completion event is posted only when no upload is still pending. Back image completion
     * only logs.
     */
    object OnFrontImageUploaded : e_2<n0.b_2> {
        override fun a(task: k<n0.b_2>) {
            Log.i("MyLog", "uploadFrontImage - OnComplete")
            if(!EditCardActivity.hasPendingUpload()) {
                h.b.a.c_2.d().a(MessageEvent("edited card upload complete"))
            }
        }
    }
    object OnBackImageUploaded : e_2<n0.b_2>{
        override fun a(task: k<n0.b_2>) {
            Log.i("MyLog", "uploadBackImage - OnComplete")

        }
    }
    // Handles a choice in the phone type list; the last entry asks for a custom label
    class PhoneTypeSelection(private val activity: EditCardActivity, private val phoneTypesArray: ArrayList<String>, private val i: Int) : (d_2, Int, String) -> Unit {
        override fun invoke(dialog: d_2, which: Int, text: String) {
            // The last entry opens a dialog for a custom label. Any other entry stores its text as
            // the label.
            if(which != (phoneTypesArray.size -1)){
                activity.customLabels[i] = text
                activity.updatePhoneHint(i)
                // The first five choices map to defaultPhoneTypes by index. For example, choice 2
                // takes defaultPhoneTypes[2], while choice 5, if it is not the last entry, stores
                // type 7.
                if(which < 5) {
                    activity.phoneTypes[i] = activity.defaultPhoneTypes[which]
                }
                else{
                    activity.phoneTypes[i] = 7
                }
            }
            else{
                val inputDialog = d_2(activity.appContext)
                d_2.a(inputDialog, R.string.cat_open_text, null as String?, 2, null)
                d.a.a.l.a_2.a(inputDialog,null, R.string.cat_hint_text,null,null,1, null, true, false,
                        { labelDialog: d_2, input: CharSequence -> onCustomLabelInput(labelDialog,input) }, 173, null)
                inputDialog.show()
            }
        }
        private fun onCustomLabelInput(dialog: d_2, input: CharSequence){
            d.a.a.h.a_2.a(dialog, d.a.a.g_2.POSITIVE, input.length > 0)
            // The custom text goes into both customLabels and phoneLabels for this row.
            activity.customLabels[i] = input.toString()
            activity.phoneLabels[i] = activity.customLabels[i]
            activity.updatePhoneHint(i)
        }
    }
}

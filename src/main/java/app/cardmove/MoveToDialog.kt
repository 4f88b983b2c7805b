/*
 * Bottom sheet that offers four move targets and reports the choice to a listener as an integer
 * code from 0 to 3. The listener is the parent fragment if there is one, otherwise the host
 * activity. Tapping a box sends its code and then dismisses, and onDismiss then sends 4. A
 * listener therefore sees the chosen code followed by 4, while any other way of closing sends only
 * 4. The header shows the card name and the name of the group opposite groupId.
 */
package app.cardmove

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R

import app.cardholder.util.CardUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.move_to_layout.view.*

class MoveToDialog : BottomSheetDialogFragment() {
    // Set in onAttach and cleared in onDetach. While it is null, box taps do nothing.
    private var listener: OnTargetSelectedListener? = null
    private var groupId: Int = 0

    interface OnTargetSelectedListener {
        fun onTargetSelected(target: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (parentFragment != null) {
            // The cast throws ClassCastException if the parent or host does not implement
            // OnTargetSelectedListener.
            parentFragment as OnTargetSelectedListener
        } else {
            context as OnTargetSelectedListener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.move_to_layout, container, false)
        view.separator.setBackgroundColor(CardUtils.getPrimaryTextColor(activity!!))
        // The dialog closes only when someone receives the choice
        view.back_box.setOnClickListener {
            listener?.let { callback ->
                callback.onTargetSelected(0)
                dismiss()
            }
        }
        view.wallet_box.setOnClickListener {
            listener?.let { callback ->
                callback.onTargetSelected(1)
                dismiss()
            }
        }
        view.stash_box.setOnClickListener {
            listener?.let { callback ->
                callback.onTargetSelected(2)
                dismiss()
            }
        }
        view.recycle_box.setOnClickListener {
            listener?.let { callback ->
                callback.onTargetSelected(3)
                dismiss()
            }
        }

        // Without arguments, groupId stays 0, so the message names group 1.
        arguments?.let {
            groupId = it.getInt("group_id")
        }

        val cardName = arguments?.getString("card_name") ?: ""
        view.tvCardName.text = cardName

        // Group 0 shows the name of group 1; any other group shows the name of group 0.
        val direction = if (groupId == 0) MainViewActivity.groupName(activity!!, 1)
                        else MainViewActivity.groupName(activity!!, 0)

        // The direction name is wrapped on both sides by recycle_box_message, and box_message and
        // move_to_message come before it.
        view.tvMoveTo.text = "${getString(R.string.box_message)}${getString(R.string.move_to_message)}${getString(R.string.recycle_box_message)}$direction${getString(R.string.recycle_box_message)}"
        return view
    }

    companion object {
        fun newInstance(groupId: Int, cardName: String): MoveToDialog {
            val fragment = MoveToDialog()
            val bundle = Bundle()
            bundle.putInt("group_id", groupId)
            bundle.putString("card_name", cardName)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onDetach() {
        // After this, onDismiss and the box clicks have no listener to call.
        listener = null
        super.onDetach()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every dismissal, including the one a box tap triggers, so 4 always follows
        // the tapped code while the listener is still attached.
        listener?.onTargetSelected(4)
    }
}

/*
 * Drives the two tag spinners of the card form. Each is backed by a list holding a blank entry at
 * position 0, an add-new entry at position 1, and then the stored tags for tag_1 or tag_2. Picking
 * position 1 opens a text dialog whose entry is appended and selected; picking anything else
 * stores that string in tagOne or tagTwo. The database is chosen once in init from the saved group
 * id, before either spinner is filled. indexOfTag maps a tag name back to its spinner position.
 */
package app.backup

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import androidx.appcompat.app.AppCompatActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.input.input

/**
 * Tag spinners of the card form, with the option to add a new tag
 */
class TagSpinnerController(mActivity: AppCompatActivity) {

    private val activity: AppCompatActivity = mActivity
    /**
     * Only the selection listener updates this, so it starts as "", and choosing position 0 sets
     * it back to "".
     */
    var tagOne = "" // Current value for the first tag
    var tagTwo = "" // Current value for the second tag
    private var dbName = ""
    private val tagOneValues = ArrayList<String>()
    private val tagTwoValues = ArrayList<String>()
    private lateinit var adapterSpinnerOne: ArrayAdapter<String>
    private lateinit var adapterSpinnerTwo: ArrayAdapter<String>

    init {

        val sharedPrefs = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val groupId = sharedPrefs.getInt(AppConstants.groupIdKey, 1) // Load saved value
        // 0 selects the work database. Any other value, including the default 1 used when the key
        // is missing, selects the personal one.
        dbName = when(groupId) {
            0 -> AppConstants.workDbName
            else -> AppConstants.personalDbName
        }

        val spinnerOneSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Position 1 is the add-new entry inserted by initTagOneSpinner. Position 0 is the
                // blank entry and sets tagOne to "".
                if (position == 1) { // Add new
                    // Show dialog to ask for a new value
                    showTagOneDialog()
                } else {
                    tagOne = parent.getItemAtPosition(position).toString()
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
            }
        }

        val spinnerTwoSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                if (position == 1) { // Add new
                    // Show dialog to ask for a new value
                    showTagTwoDialog()
                } else {
                    tagTwo = parent.getItemAtPosition(position).toString()
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
            }
        }

        // Initialize tag names

        initTagOneSpinner()
        // Each adapter is attached and set to position 0 before its listener is assigned.
        var spinnerTags = activity.findViewById<Spinner>(R.id.spinnerTagOne)
        spinnerTags.onItemSelectedListener = spinnerOneSelectedListener
        initTagTwoSpinner()
        spinnerTags = activity.findViewById<Spinner>(R.id.spinnerTagTwo)
        spinnerTags.onItemSelectedListener = spinnerTwoSelectedListener

    }

    fun initTagOneSpinner() {
        val dao = CardsDao(activity, dbName)
        // The list is not cleared first, so calling this again inserts a second blank and add-new
        // entry at the front and appends the stored tags again, shifting every position.
        tagOneValues.add(0, "")
        tagOneValues.add(1, activity.resources.getString(R.string.addNew))
        tagOneValues.addAll(dao.getTags("tag_1"))
        adapterSpinnerOne = ArrayAdapter<String>(
            activity,
            android.R.layout.simple_spinner_item,
                tagOneValues
        )
        adapterSpinnerOne.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerTags = activity.findViewById<Spinner>(R.id.spinnerTagOne)
        spinnerTags.adapter = adapterSpinnerOne
        activity.findViewById<Spinner>(R.id.spinnerTagOne).setSelection(0)
    }

    fun initTagTwoSpinner() {
        val dao = CardsDao(activity, dbName)
        tagTwoValues.add(0, "")
        tagTwoValues.add(1, activity.resources.getString(R.string.addNew))
        tagTwoValues.addAll(dao.getTags("tag_2"))
        adapterSpinnerTwo = ArrayAdapter<String>(
                activity,
                android.R.layout.simple_spinner_item,
                tagTwoValues
        )
        adapterSpinnerTwo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerTags = activity.findViewById<Spinner>(R.id.spinnerTagTwo)
        spinnerTags.adapter = adapterSpinnerTwo
        activity.findViewById<Spinner>(R.id.spinnerTagTwo).setSelection(0)
    }

    fun showTagOneDialog() {
        // Show dialog to enter new category
        val dialog = MaterialDialog(activity)
        // Title
        dialog.title(R.string.addNew)
        // On cancel
        dialog.onCancel {
            // Returning to position 0 moves the spinner off the add-new entry, and the listener
            // then sets tagOne to "".
            activity.findViewById<Spinner>(R.id.spinnerTagOne).setSelection(0)
        }
        // Text input
        dialog.input(null, R.string.categoryName, null, null, 1, null, true
        ) { dialog, input ->
            dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.isNotEmpty())
            // The new value goes at the end, so size - 1 is its position. For example, with "",
            // add-new and "Work", adding "Friends" selects index 3, and the listener sets tagOne
            // to "Friends". The value is added only to the spinner's list here.
            tagOneValues.add(input.toString())
            adapterSpinnerOne.notifyDataSetChanged()
            activity.findViewById<Spinner>(R.id.spinnerTagOne).setSelection(tagOneValues.size - 1)
        }
        dialog.show()
    }

    fun showTagTwoDialog() {
        // Show dialog to enter new category
        val dialog = MaterialDialog(activity)
        // Title
        dialog.title(R.string.addNew)
        // On cancel
        dialog.onCancel {
            activity.findViewById<Spinner>(R.id.spinnerTagTwo).setSelection(0)
        }
        // Text input
        dialog.input(null, R.string.categoryName, null, null, 1, null, true
        ) { dialog, input ->
            dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.isNotEmpty())
            // This mirrors tag one using the second list and spinner, so tagTwo gets the new text
            // through the second listener.
            tagTwoValues.add(input.toString())
            adapterSpinnerTwo.notifyDataSetChanged()
            activity.findViewById<Spinner>(R.id.spinnerTagTwo).setSelection(tagTwoValues.size - 1)
        }
        dialog.show()
    }

    fun indexOfTag(tagNumber: Int, tagName: String): Int {
        // Any tagNumber other than 1 searches the second spinner's list.
        val dropdownOptions = if (tagNumber == 1) tagOneValues else tagTwoValues
        for (i in dropdownOptions.indices) {
            if (dropdownOptions[i] == tagName) {
                return i
            }
        }
        // The first match is returned. An unknown name gives 0, the blank entry, so the spinner
        // shows no tag.
        return 0
    }

}

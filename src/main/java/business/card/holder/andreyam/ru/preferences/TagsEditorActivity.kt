/*
 * Shows the two tag lists of the current card database, read under the keys tag_1 and tag_2, each
 * in its own RecyclerView, and lets the user rename or delete a tag by tapping it. A tap stores
 * the tag's name and adapter position in originalName and selectedPosition, and the rename and
 * delete dialogs read these fields later. The list number c (1 or 2) selects both the adapter and
 * the tag key. Each change is written through CardsDao and the matching adapter row is updated. If
 * a user is signed in, the database is then uploaded again on a new DbUploadThread.
 */
package business.card.holder.andreyam.ru.preferences

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import app.cards.dao.CardsDao
import business.card.items.TagItem
import app.imageutil.BaseActivity
import app.imageutil.applyExitTransition
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.iconics.IconicsDrawable
import java.util.Locale

class TagsEditorActivity : BaseActivity() {


    /**
     * The activity itself, used for the DAO and the dialogs.
     */
    private val context: Context = this@TagsEditorActivity

    /**
     * Position of the last tapped tag. Both lists share this field, so the c passed to a dialog
     * must belong to the list that set it.
     */
    private var selectedPosition: Int = 0

    /**
     * Set in onCreate. Later methods assert that it is non-null.
     */
    private var dbName: String? = null
    /**
     * Name of the tapped tag before any edit. The DAO renames from it, and renameTag compares the
     * new name against it.
     */
    private var originalName: String? = null
    private var tagsItemAdapterOne: FastItemAdapter<TagItem>? = null
    private var tagsItemAdapterTwo: FastItemAdapter<TagItem>? = null

    private lateinit var snackbar: Snackbar

    /**
     * The toolbar's up button also calls this method, so both exits play the exit transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        applyExitTransition(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tags_editor)

        val toolbar = findViewById<Toolbar>(R.id.tagsToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setBackgroundColor(appBarColor)

        dbName = actDbName
        val dao = CardsDao(context, dbName!!)

        tagsItemAdapterOne = FastItemAdapter()
        tagsItemAdapterTwo = FastItemAdapter()

        //fill first tag list
        var tagList = dao.getTags("tag_1")
        // An empty list hides its card with INVISIBLE, which still keeps the card's layout space.
        if (tagList.size != 0) {
            for(i in 0 until tagList.size) {
                val tagItem = TagItem()
                tagItem.setName(tagList[i])
                tagsItemAdapterOne!!.add(tagItem)
            }
        } else {
            val cardView = findViewById<CardView>(R.id.firstTagBox)
            cardView.visibility = View.INVISIBLE
        }
        // Clearing the list does not affect the adapter, whose items already hold the names.
        tagList.clear()

        //fill second tag list
        tagList = dao.getTags("tag_2")
        if (tagList.size != 0) {
            for(i in 0 until tagList.size) {
                val tagItem = TagItem()
                tagItem.setName(tagList[i])
                tagsItemAdapterTwo!!.add(tagItem)
            }
        } else {
            val cardView = findViewById<CardView>(R.id.secondTagBox)
            cardView.visibility = View.INVISIBLE
        }

        // The name and position are recorded before the dialog opens because the dialog callbacks
        // read them later. Returning false leaves the click unconsumed.
        tagsItemAdapterOne!!.withOnClickListener(OnClickListener<TagItem> { _, _, tagItem, i ->
            originalName = tagItem.getName()
            selectedPosition = i
            showRenameDialog(1, originalName!!)
            false
        })

        tagsItemAdapterTwo!!.withOnClickListener(OnClickListener<TagItem> { _, _, tagItem, i ->
            originalName = tagItem.getName()
            selectedPosition = i
            showRenameDialog(2, originalName!!)
            false
        })


        val rvTagsOne = findViewById<RecyclerView>(R.id.rvTagsOne)
        rvTagsOne.layoutManager = LinearLayoutManager(this)

        val rvTagsTwo = findViewById<RecyclerView>(R.id.rvTagsTwo)
        rvTagsTwo.layoutManager = LinearLayoutManager(this)

        rvTagsOne.adapter = tagsItemAdapterOne

        rvTagsTwo.adapter = tagsItemAdapterTwo

        // With no tags in either list, the only way out is this non-cancelable dialog, which
        // finishes the activity.
        if (tagsItemAdapterOne!!.getAdapterItemCount() + tagsItemAdapterTwo!!.getAdapterItemCount() == 0) {
            MaterialDialog(this).show {
                message(R.string.empty_tags_message)
                positiveButton(R.string.empty_tags_positive) {
                    finish()
                }
                cancelable(false)
                cancelOnTouchOutside(false)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tag_editor, menu)

        val menuInfoItem = menu.findItem(R.id.menu_tag_editor_show_info_item)

        val infoIcon = IconicsDrawable(context, CommunityMaterial.Icon2.cmd_information_outline)
        infoIcon.colorRes(R.color.color_white)
        infoIcon.sizeDp(18)
        menuInfoItem.icon = infoIcon

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_tag_editor_show_info_item -> {
                MaterialDialog(this).show {
                    title(R.string.info_title_dialog)
                    message(R.string.info_message_dialog, null)
                    positiveButton(R.string.ok)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The input is prefilled with the current name and is submitted only when the positive button
     * is pressed. An empty result opens the delete confirmation instead of renaming, and the
     * negative button also leads to deletion.
     */
    fun showRenameDialog(c: Int, name: String?) {
        MaterialDialog(context).show {
            title(R.string.rename_dialog_item_title)
            input(hintRes = R.string.rename_dialog_item_hint, prefill = name,
                    inputType = InputType.TYPE_CLASS_TEXT, waitForPositiveButton = true) {
                _, charSequence ->
                    if(charSequence.toString().isEmpty()) {
                        showDeleteDialog(c)
                    } else {
                        renameTag(c,  charSequence.toString())
                    }
            }
            negativeButton(R.string.rename_dialog_item_delete_text, null) {
                showDeleteDialog(c)
            }
        }
    }

    /**
     * Nothing happens when the new name equals the original ignoring case, so a case-only change
     * such as work to Work is never saved. newName must be non-empty for substring(0, 1), and
     * showRenameDialog routes empty input to deletion.
     */
    fun renameTag(c: Int, newName: String) {
        if(!newName.equals(originalName, true)) {
            val dao = CardsDao(context, dbName!!)

            val firstLetter = newName.substring(0, 1)
            val otherName = newName.substring(1)
            // Only the first letter is uppercased with the default locale. For example, sales team
            // becomes Sales team.
            val correctName = firstLetter.toUpperCase(Locale.getDefault()) + otherName
            dao.renameTag(c, originalName!!, correctName)

            val rootView = findViewById<ConstraintLayout>(R.id.rootContainer)
            // The message is the old name, followed by a string resource, followed by the
            // corrected new name.
            val titleSnackBar = originalName!! + resources.getString(R.string.empty_tag_snackbar_text) +
                    firstLetter.toUpperCase(Locale.getDefault()) + otherName

            snackbar = Snackbar.make(rootView, titleSnackBar,
                    Snackbar.LENGTH_LONG)
            snackbar.show()

            // The item at selectedPosition is updated in place. Any c other than 1 or 2 changes
            // the database but leaves both lists unchanged.
            when(c) {
                1 -> {
                    val item = tagsItemAdapterOne!!.getAdapterItem(selectedPosition)
                    item!!.setName(correctName)
                    tagsItemAdapterOne!!.notifyAdapterItemChanged(selectedPosition)
                }
                2 -> {
                    val item = tagsItemAdapterTwo!!.getAdapterItem(selectedPosition)
                    item!!.setName(correctName)
                    tagsItemAdapterTwo!!.notifyAdapterItemChanged(selectedPosition)
                }
            }

            // An upload starts only when a user is signed in, and each change starts a new thread.
            val auth = MainViewActivity.auth
            if(auth?.currentUser != null) {
                createUploadThread(dbName!!).start()
            }
        }
    }

    /**
     * Returns an unstarted thread, so callers must call start().
     */
    fun createUploadThread(dbName: String): Thread {
        return DbUploadThread(dbName)
    }

    /**
     * Asks for confirmation before deleting the tag that was last tapped. The message shows how
     * many cards carry the tag, for example 3 cards with tag Sales under tag_1.
     */
    fun showDeleteDialog(c: Int) {
        val dao = CardsDao(context, dbName!!)

        // Only c == 1 maps to tag_1, and every other value maps to tag_2.
        val tagId = if(c == 1) {
            "tag_1"
        } else {
            "tag_2"
        }
        // The count is taken when the dialog is built, not when deletion is confirmed.
        val q = dao.countCardsWithTag(tagId, originalName!!)

        val message = getString(R.string.delete_dialog_item_message) +
                originalName!! + getString(R.string.delete_dialog_item_message2) +
                "$q" + getString(R.string.delete_dialog_item_message3)

        MaterialDialog(context).show {
            title(R.string.delete_dialog_item_title)
            message(null, message, null)
            positiveButton(R.string.delete_dialog_item_positive) {
                // Deletion is done by renaming the tag to an empty name and then removing the row
                // at selectedPosition.
                dao.renameTag(c, originalName!!, "")
                when(c) {
                    1 -> tagsItemAdapterOne!!.remove(selectedPosition)
                    2 -> tagsItemAdapterTwo!!.remove(selectedPosition)
                }

                val auth = MainViewActivity.auth
                if(auth?.currentUser != null) {
                    createUploadThread(dbName!!).start()
                }
            }
            negativeButton(R.string.delete_dialog_item_negative)
        }
    }

}

/*
 * Lets the user add, rename, delete and drag-reorder the card categories of one database, which is
 * chosen by the intent extra or falls back to actDbName. Categories are loaded once into a
 * FastItemAdapter. A row click opens the edit dialog, the floating button opens the add dialog
 * after its exit animation, and the sort menu item turns drag mode on. Add, rename and delete
 * write through a fresh CardsDao at once, while a new order is held only in the adapter until
 * saveCategories runs. Each write also sets MainViewActivity.refreshOnResume and, when a user is
 * signed in, starts a CategoryUploadThread.
 */
package business.card.holder.andreyam.ru.preferences

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R

import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import business.card.items.CategoryItem
import app.cards.dao.CardsDao
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.applyExitTransition

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.input.input
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.fastadapter.listeners.OnLongClickListener
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback
import com.mikepenz.iconics.IconicsDrawable

import kotlinx.android.synthetic.main.activity_category_editor.*

import java.util.Collections
import java.util.Locale

class CategoryEditorActivity : BaseActivity(), ItemTouchCallback {

    /**
     * Row view of the last long-pressed item, assigned only while long-press drag is enabled.
     */
    private lateinit var itemView: View
    /**
     * Database name passed to every CardsDao built here and to each upload thread.
     */
    private lateinit var dbName: String
    /**
     * Holds the most recently built snackbar. showDeleteDialog depends on the snackbar it builds
     * still being this one when its positive button calls show().
     */
    private lateinit var snackbar: Snackbar
    private lateinit var touchHelper: ItemTouchHelper
    /**
     * Drag is off after onCreate, turned on by the sort menu item and turned off again when the
     * order is saved from that item. Long-press highlighting checks its long-press flag.
     */
    private lateinit var touchCallback: SimpleDragCallback

    /**
     * Stays null until onCreateOptionsMenu runs. onOptionsItemSelected and itemTouchOnMove
     * dereference it with !!, so both rely on the menu having been created first.
     */
    private var sortMenuItem: MenuItem? = null
    private lateinit var showAnimation: Animation

    /**
     * Replaced by a fresh adapter in onCreate before any items are added.
     */
    private var itemAdapter: FastItemAdapter<CategoryItem> = FastItemAdapter()

    /**
     * Adapter position of the row being edited. It is set by a row click or by the intent extra,
     * where -2 and -1 are non-position values. renameCategory and deleteCategory both read it.
     */
    private var selectedPos = 0
    /**
     * Becomes true on the first drag move and is cleared only when the order is saved from the
     * sort menu item. It decides whether back asks to save.
     */
    private var sortMode = false
    /**
     * Set to false when a deletion is confirmed and set to true by the snackbar's undo action. The
     * snackbar's dismiss callback reads it.
     */
    var isUndoPressed = false
    /**
     * Name of the category being edited. renameCategory uses it for the unchanged check and the
     * old name in its message, and updates it after a rename.
     */
    private var currentName = ""
    private lateinit var hideAnimation: Animation
    /**
     * The activity as a Context. Dialog lambdas use it because `this` inside them is the dialog.
     */
    val contextValue: Context = this

    /**
     * Everything runs only after the floating button has finished hiding. RESULT_OK is set on
     * every path. Without a pending reorder the screen closes. Otherwise a dialog offers to save
     * the order or to leave without saving, and its onShow brings the hidden button back while the
     * dialog is open.
     */
    override fun onBackPressed() {
        ceFab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton?) {
                super.onHidden(fab)

                setResult(android.app.Activity.RESULT_OK)
                if (!sortMode) {
                    finish()
                    applyExitTransition(this@CategoryEditorActivity)
                } else {
                    MaterialDialog(contextValue).show {
                        title(text = "-  " + getString(R.string.drawer_sorting_button))
                        message(R.string.drawer_sorting_save_message)
                        icon(drawable = IconicsDrawable(contextValue, CommunityMaterial.Icon.cmd_check).apply {
                            color(CardUtils.getToolbarColor(contextValue))
                            sizeDp(18)
                            paddingDp(4)
                        })
                        positiveButton(R.string.save_button) {
                            saveCategories()
                            finish()
                            applyExitTransition(this@CategoryEditorActivity)
                        }
                        negativeButton(R.string.exit_button) {
                            finish()
                        }

                        onShow {
                            this@CategoryEditorActivity.ceFab.show()
                        }
                    }
                }
            }
        })
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_editor)

        setSupportActionBar(ceToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        ceToolbar.setBackgroundColor(appBarColor)

        // Falls back to actDbName when the extra is missing.
        dbName = intent.getStringExtra(AppConstants.dbNameKey) ?: actDbName

        val cardsDao = CardsDao(contextValue, dbName)

        ceFab.setImageDrawable(IconicsDrawable(contextValue, CommunityMaterial.Icon2.cmd_plus).apply {
            color(Color.WHITE)
            sizeDp(16)
            paddingDp(2)
        })

        // Sort order preference, "2" when unset. saveCategories writes "2" back after persisting a
        // manual order.
        val sortOrder = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(getString(R.string.sort_prefs_key), "2")!!

        // FAB entrance: after the 900 ms jump-in it calls show() so the button ends up visible.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_jump_from_right).apply {
            duration = 900

            setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    ceFab.show()
                }
            })
        }

        // At the end of the FAB's jump-out the add dialog opens, so a button tap leads to the add
        // dialog only after this animation ends.
        hideAnimation =
            AnimationUtils.loadAnimation(this, R.anim.fab_jump_to_right)
                .apply {
                    setAnimationListener(object : AnimationEndListener() {
                        override fun onAnimationEnd(animation: Animation) {
                            showAddDialog()
                        }
                    })
                }

        ceFab.startAnimation(showAnimation)

        ceFab.setOnClickListener {
            ceFab.startAnimation(hideAnimation)
        }

        // Setup the adapter
        itemAdapter = FastItemAdapter()
        // Turns off FastAdapter item selection for these rows.
        itemAdapter.withSelectable(false)

        itemAdapter.withOnLongClickListener(object : OnLongClickListener<CategoryItem> {
            override fun onLongClick(
                v: View?,
                adapter: IAdapter<CategoryItem>,
                item: CategoryItem,
                position: Int
            ): Boolean {

                // Runs only while touchCallback.isLongPressDragEnabled() is true. It flashes the row name in the accent
                // color, then back to the primary text color after 1000 ms.
                when {
                    // With drag enabled, a long press colours the row name in the accent colour
                    // for 1000 ms. Returning false leaves the long click unconsumed.
                    touchCallback.isLongPressDragEnabled() -> {
                        itemView = v!!
                        val tv = itemView.findViewById<TextView>(R.id.categoryName)
                        tv.setTextColor(CardUtils.getAccentColor(contextValue))
                        Handler().postDelayed({ tv.setTextColor(CardUtils.getPrimaryTextColor(contextValue)) }, 1000)
                    }
                }
                return false
            }
        })

        // Categories are added here, before the intent position is looked up below, so
        // getAdapterItem can find that row.
        itemAdapter.add(cardsDao.getCategories(sortOrder))

        itemAdapter.withOnClickListener(object : OnClickListener<CategoryItem> {
            override fun onClick(
                v: View?,
                adapter: IAdapter<CategoryItem>,
                item: CategoryItem,
                position: Int
            ): Boolean {
                // Both values are stored before the dialog opens because renameCategory and
                // deleteCategory read them later, after the dialog closes.
                currentName = item.getName()
                selectedPos = position
                showEditDialog(item.getId(), currentName)
                return false
            }
        })

        ceCategoriesList.layoutManager = LinearLayoutManager(this)
        ceCategoriesList.itemAnimator = DefaultItemAnimator()
        ceCategoriesList.adapter = itemAdapter

        // Passing this routes drag moves to itemTouchOnMove. Drag stays disabled until the sort
        // menu item enables it.
        touchCallback = SimpleDragCallback(this)
        touchCallback.setIsDragEnabled(false)
        touchHelper = ItemTouchHelper(touchCallback)
        touchHelper.attachToRecyclerView(ceCategoriesList)

        // Defaults to -1, which opens no dialog.
        selectedPos = intent.getIntExtra(AppConstants.categoryPositionKey, -1)

        // -2 opens the add dialog, -1 opens nothing, any other value edits that position
        when (selectedPos) {
            -2 -> showAddDialog()
            -1 -> {
            }
            else -> {
                // Only a NullPointerException is caught. It is reprinted with the position and
                // adapter in its message, and then no dialog opens.
                try {
                    currentName = itemAdapter.getAdapterItem(selectedPos).getName()
                    showEditDialog(itemAdapter.getAdapterItem(selectedPos).getId(), currentName)
                } catch (e: NullPointerException) {
                    val npe = NullPointerException("message by sampledev: selectedPos - $selectedPos | fastItemAdapter - $itemAdapter")
                    npe.stackTrace = e.stackTrace
                    npe.printStackTrace()
                }
            }
        }
    }


    @Suppress("CascadeIf")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_categories, menu)

        // Stored so the icon can later switch between sort and check.
        sortMenuItem = menu.findItem(R.id.action_sort_category)

        sortMenuItem!!.icon = IconicsDrawable(contextValue, CommunityMaterial.Icon2.cmd_sort).apply {
            colorRes(R.color.menu_icon_color)
            sizeDp(18)
        }

        return super.onCreateOptionsMenu(menu)
    }

    @Suppress("NON_EXHAUSTIVE_WHEN")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home behaves like the back button. On the first sort tap, an instruction dialog shows
        // and drag is enabled. Once a move has set sortMode, the next tap restores the sort icon,
        // disables drag and saves the order. A tap with no move in between shows the instruction
        // again and leaves drag on.
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_sort_category ->
                if (!sortMode) {
                    MaterialDialog(this).show {
                        message(R.string.drawer_sort_title)
                        positiveButton(R.string.no_button)
                    }
                    // sortMode stays false here. Only an actual move in itemTouchOnMove sets it.
                    touchCallback.setIsDragEnabled(true)

                } else {
                    sortMenuItem!!.icon = IconicsDrawable(contextValue, CommunityMaterial.Icon2.cmd_sort).apply {
                        colorRes(R.color.menu_icon_color)
                        sizeDp(18)
                    }

                    touchCallback.setIsDragEnabled(false)
                    saveCategories()
                    sortMode = false
                }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The input callback runs only when the positive button is pressed. It then either renames the
     * category or shows the incorrect-name snackbar from createSnackbar. The delete button hands
     * off to showDeleteDialog, which defers the real deletion.
     */
    private fun showEditDialog(categoryId: String, categoryName: String){

        MaterialDialog(contextValue).show {

            title (R.string.category_dialog_edit_title)

            input(hintRes = R.string.category_dialog_edit_hint,
                prefill = categoryName,
                inputType = InputType.TYPE_CLASS_TEXT,
                waitForPositiveButton = true
            ) { dialog, input ->
                dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.isNotEmpty())
                // Names that fail CardUtils.isFirstCharNotSpace are not saved, and only the error
                // snackbar shows.
                if(CardUtils.isFirstCharNotSpace(input.toString())){
                    renameCategory(categoryId, input.toString())
                } else {
                    createSnackbar().show()
                }
            }

            // The category with id "1" cannot be deleted
            if (categoryId != "1") {
                negativeButton(R.string.delete_button) {
                    showDeleteDialog(categoryId, categoryName)
                }
            }
        }
    }

    /**
     * Reached from the end of hideAnimation or from a -2 position extra. onShow replays the FAB
     * entrance so the button returns while the dialog is open.
     */
    private fun showAddDialog() {

        MaterialDialog(contextValue).show {

            title (R.string.category_dialog_add_title)

            input(hintRes = R.string.category_dialog_add_hint,
                inputType = InputType.TYPE_CLASS_TEXT,
                waitForPositiveButton = true
            ) { dialog, input ->
                dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.isNotEmpty())
                if(CardUtils.isFirstCharNotSpace(input.toString())){
                    addCategory(input.toString())
                } else {
                    // On an invalid name this snackbar's dismissal replays the FAB entrance a
                    // second time.
                    snackbar = Snackbar.make(this@CategoryEditorActivity.ceCoordinator, R.string.add_category_toast_incorrect_name, Snackbar.LENGTH_LONG)

                    snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)

                            this@CategoryEditorActivity.ceFab.startAnimation(showAnimation)
                        }
                    })

                    snackbar.show()
                }
            }

            onShow {
                this@CategoryEditorActivity.ceFab.startAnimation(showAnimation)
            }
        }

    }

    /**
     * Plain incorrect-name snackbar with no dismiss callback, used by the edit dialog.
     */
    private fun createSnackbar(): Snackbar {
        return Snackbar.make(ceCoordinator, R.string.add_category_toast_incorrect_name, Snackbar.LENGTH_LONG)
    }

    /**
     * Persists the adapter's current order through updateCategoryColors. It then sets the sort
     * preference to "2" so that onCreate loads with that value next time, and flags the main
     * screen to refresh.
     */
    private fun saveCategories() {
        val dbManager = CardsDao(contextValue, dbName)

        // adapterItems already holds the order produced by itemTouchOnMove's swaps.
        val categoriesList: List<CategoryItem> = itemAdapter.adapterItems

        dbManager.updateCategoryColors(categoriesList)

        PreferenceManager.getDefaultSharedPreferences(contextValue).edit()
            .putString(getString(R.string.sort_prefs_key), "2").apply()

        MainViewActivity.refreshOnResume = true

        // An upload starts only when MainViewActivity.auth?.currentUser is non-null. refreshOnResume is
        // set either way.
        val auth = MainViewActivity.auth
        if (auth?.currentUser != null) {
            createUploadThread(dbName).start()
        }
    }

    private fun addCategory(categoryName: String) {

        val cardsDao = CardsDao(contextValue, dbName)

        // The duplicate check ignores case, so "work" is rejected when "Work" exists.
        if (cardsDao.hasCategoryIgnoreCase(categoryName)) {
            snackbar = Snackbar.make(ceCoordinator, resources.getString(R.string.category_toast_the_same_name) + categoryName + resources.getString(R.string.toast_already_exists), Snackbar.LENGTH_LONG)

            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    ceFab.startAnimation(showAnimation)
                }
            })
            snackbar.show()

        } else {
            // The first character is upper-cased in the default locale, so "travel" is stored as
            // "Travel". An empty name would make substring(0, 1) throw.
            val firstChar = categoryName.substring(0, 1)
            val restOfName = categoryName.substring(1)

            val categoryName = firstChar.toUpperCase(Locale.getDefault()) + restOfName

            // The id returned by insertCategory becomes the new item's string id, and the item is
            // appended to the end of the list.
            val newCategoryId = cardsDao.insertCategory(categoryName).toString()
            val newCategory = CategoryItem()
            newCategory.setName(categoryName)
            newCategory.setId(newCategoryId)
            newCategory.checkId(Int.MAX_VALUE.toString())
            itemAdapter.add(newCategory)

            MainViewActivity.refreshOnResume = true

            ceFab.startAnimation(showAnimation)
        }

        // This runs after both branches, so an upload also starts when the name was rejected as a
        // duplicate.
        val auth = MainViewActivity.auth
        if (auth?.currentUser != null) {
            createUploadThread(dbName).start()
        }
    }

    /**
     * The check against currentName ignores case, so a rename that changes only letter case, such
     * as "home" to "Home", does nothing. Otherwise a name that already exists is refused with a
     * snackbar.
     */
    private fun renameCategory(itemId: String, categoryName: String) {

        val cardsDao = CardsDao(contextValue, dbName)

        if (categoryName.equals(currentName, ignoreCase = true)) {
            // Name unchanged, nothing to do
        } else if (cardsDao.hasCategoryIgnoreCase(categoryName)) {
            snackbar = Snackbar.make(ceCoordinator, resources.getString(R.string.category_toast_the_same_name) + categoryName + resources.getString(R.string.toast_already_exists), Snackbar.LENGTH_LONG)
            snackbar.show()

        } else {

            val firstChar = categoryName.substring(0, 1)
            val restOfName = categoryName.substring(1)

            cardsDao.renameCategory(itemId, firstChar.toUpperCase(Locale.getDefault()) + restOfName)
            // The message uses currentName before it is updated below. For example, renaming
            // "Home" with input "office" stores "Office" and reports the change from Home to
            // Office.
            snackbar = Snackbar.make(ceCoordinator, "$currentName${resources.getString(R.string.toast_renamed_to)}${firstChar.toUpperCase(Locale.getDefault())}$restOfName", Snackbar.LENGTH_LONG)
            snackbar.show()

            currentName = firstChar.toUpperCase(Locale.getDefault()) + restOfName

            MainViewActivity.refreshOnResume = true

            // The database rename stands even if updating the row at selectedPos throws, because
            // the exception is only printed.
            try {
                itemAdapter.getAdapterItem(selectedPos).setName(firstChar.toUpperCase(Locale.getDefault()) + restOfName)
                itemAdapter.notifyAdapterItemChanged(selectedPos)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            val auth = MainViewActivity.auth
            if (auth?.currentUser != null) {
                createUploadThread(dbName).start()
            }
        }
    }

    private fun deleteCategory(itemId: String) {
        val cardsDao = CardsDao(contextValue, dbName)

        // Cards in the category are passed to resetCardCategory before the category itself is
        // deleted.
        cardsDao.resetCardCategory(itemId)
        cardsDao.deleteCategory(itemId)

        // The range check skips the adapter when selectedPos holds -1, -2 or a stale index.
        if (selectedPos >= 0 && selectedPos < itemAdapter.getAdapterItemCount()) {
            itemAdapter.remove(selectedPos)
        }

        MainViewActivity.refreshOnResume = true

        val auth = MainViewActivity.auth
        if (auth?.currentUser != null) {
            createUploadThread(dbName).start()
        }
    }

    /**
     * The dialog's message names the category and the default category from the DAO. Its positive
     * button starts the undo snackbar, and its negative button just closes the dialog.
     * deleteCategory runs from the snackbar's dismiss callback, and only when undo was not
     * pressed.
     */
    private fun showDeleteDialog(categoryId: String, categoryName: String) {
        val cardsDao = CardsDao(contextValue, dbName)

        snackbar = Snackbar
            .make(ceCoordinator, resources.getString(R.string.category_toast_the_same_name) + categoryName + resources.getString(R.string.category_toast_will_be_removed), Snackbar.LENGTH_LONG)
            .setAction(R.string.undo_button) {
                isUndoPressed = true
            }

        // The category is deleted only when the snackbar goes away without undo
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)

                if (!isUndoPressed) { deleteCategory(categoryId) }
            }
        })

        val dialogMessage = resources.getString(R.string.category_toast_the_same_name) + categoryName + resources.getString(R.string.category_dialog_will_be_removed) +
            resources.getString(R.string.category_dialog_delete_part_1) + cardsDao.getDefaultCategoryName() + resources.getString(R.string.category_dialog_delete_part_2)

        MaterialDialog(contextValue).show {
            message(text = dialogMessage)
            positiveButton(R.string.no_button) {
                isUndoPressed = false
                snackbar.show()
            }
            negativeButton(R.string.undo_button)
        }
    }

    /**
     * Returns the thread unstarted, and each caller calls start().
     */
    fun createUploadThread(name: String): Thread {
        return CategoryUploadThread(name)
    }

    /**
     * Swaps the two entries in the adapter's backing list and notifies the move, so the saved
     * order follows the drag. It also marks a pending reorder and shows the check icon. Returning
     * true accepts the move.
     */
    override fun itemTouchOnMove(oldPosition: Int, newPosition: Int): Boolean {

        Collections.swap(itemAdapter.adapterItems, oldPosition, newPosition)
        itemAdapter.notifyAdapterItemMoved(oldPosition, newPosition)

        sortMode = true

        sortMenuItem!!.icon = IconicsDrawable(contextValue, CommunityMaterial.Icon.cmd_check).apply {
            colorRes(R.color.menu_icon_color)
            sizeDp(18)
        }

        return true
    }

    /**
     * Nothing happens on drop because the order is persisted only by saveCategories.
     */
    override fun itemTouchDropped(oldPosition: Int, newPosition: Int) {}
}

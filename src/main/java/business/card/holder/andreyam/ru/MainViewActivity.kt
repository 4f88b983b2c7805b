/*
 * Runs the main card screen: the cards of one of two groups, each kept in its own database, are
 * shown as pager pages, one page per category, under a navigation drawer that lists both groups,
 * their categories and the option items. loadGroupData fills the static companion fields (category
 * names, ids and one card list per page), and setupViewPager builds pages from them, so loading
 * must come before any pager rebuild. Adding a card goes through startActivityForResult in a chain
 * of request codes: popup menu 7, then gallery 1 or camera 2 (after permission request 18), then
 * crop 5, then add-card 6. Drawer clicks only record what was chosen and close the drawer; the
 * chosen action runs in onDrawerClosed.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import business.card.holder.andreyam.ru.firebase.CleaningService
import business.card.holder.andreyam.ru.preferences.CategoryEditorActivity
import business.card.holder.andreyam.ru.preferences.SettingsActivity
import business.card.holder.andreyam.ru.premium.PurchasesActivity
import business.card.holder.andreyam.ru.views.GroupRenameTipActivity
import business.card.holder.andreyam.ru.views.SlidingTabLayout
import business.card.holder.andreyam.ru.views.fab.menu.PopupMenuActivity
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils as Utils
import app.billing.BillingManager
import app.backup.CloudBackupManager as AccountController
import app.backup.PurchaseHandler as BillingController
import app.backup.CardPhotoSync as BottomSheetController
import app.backup.DialogFactory as FullVersionDialog
import app.database.CardDatabaseHelper
import app.database.SearchDatabaseHelper as SearchDataSource
import app.cards.dao.CardsDao
import app.model.SearchCard
import app.cardmove.MoveToDialog
import app.card.list.CardListFragment
import app.cardholder.task.SearchIndexTask as GetSearchDataAsync
import app.cardholder.task.MessageHolder
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.DepthPageTransformer
import app.imageutil.DisplayUtils
import app.imageutil.GlideHelper
import app.imageutil.setupCardViewTransitionAnimations
import app.imageutil.showToastLong
import app.imageutil.showToast
import app.imageutil.setupTransitionAnimations
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.input.input
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.gms.auth.api.Auth
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsContextWrapper
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.lang.ref.WeakReference

class MainViewActivity : BaseActivity(), CardListFragment.CardClickListener, MoveToDialog.OnTargetSelectedListener {

    /**
     * Created hidden in onCreateOptionsMenu and shown when the search-data task finishes;
     * onDrawerOptionSelected reads its visibility to tell whether search data is ready.
     */
    private var searchMenuItem: MenuItem? = null
    /**
     * Loaded in onPostCreate; switchGroup replays it, so switchGroup must only run after
     * onPostCreate or the lateinit access throws.
     */
    private lateinit var pagerUp: Animation
    /**
     * Replaced by each buildDrawer call and null before the first one, so the ?. calls on it
     * (badges, closing, renaming) do nothing until a drawer exists.
     */
    private var materialDrawerAccountSwitcher: Drawer? = null
    private var drawerLayout: DrawerLayout? = null

    /**
     * FAB icon when the popup menu is enabled; cameraIcon is used when the FAB starts the camera
     * directly. Both are built once in onCreate.
     */
    private var fabMenuIcon: Drawable? = null
    private var cameraIcon: Drawable? = null

    /**
     * Read from "launch_counter" and incremented once per onCreate. Value 1 runs first-launch
     * setup, 5 offers auto crop, 20 asks for a rating, and values above 3 allow the rename tip.
     */
    var launchCount: Int = 0
        private set
    /**
     * Identifier of the last clicked drawer item: 0 or 1 for group and category items, and 2, 3,
     * 4, 5 or 8 for the option items. onDrawerClosed reads it after the drawer has closed.
     */
    var currentDrawerPosition: Int = 0
    /**
     * Set when an option item (identifier other than 0 and 1) is clicked. onDrawerClosed then
     * calls onDrawerOptionSelected and clears it.
     */
    var groupDrawerItemClicked: Boolean = false
    /**
     * One-shot flag set before the rename tip starts, so the onPause it causes leaves the drawer
     * open and the FAB visible; onPause clears it.
     */
    var skipOnPause: Boolean = false
    private var fabMenuEnabled: Boolean = false
    /**
     * Assigned in onCreateOptionsMenu. onDestroy guards its use with try/catch, which also covers
     * the case where the menu was never created and the lateinit is still unset.
     */
    private lateinit var getSearchDataAsync: GetSearchDataAsync
    /**
     * Category item that was long-clicked, held until the drawer closes and then passed to
     * editCategory.
     */
    private var currentDrawerIdentifier: IDrawerItem<*, *>? = null
    private lateinit var mBillingController: BillingController
    private lateinit var mBillingManager: BillingManager
    private lateinit var accountController: AccountController
    /**
     * Recreated for every long click and every card-details result; onTargetSelected calls it, so
     * a long click must have set it first.
     */
    private lateinit var bottomSheetController: BottomSheetController
    /**
     * Set by a long click so that onCardClicked ignores the tap that may follow; showFabDelayed
     * clears it, for example when the move dialog reports action 4 or on resume.
     */
    private var longClickInProgress: Boolean = false
    private var cardDetailsOpened: Boolean = false
    /**
     * Temp file chosen by takePhoto or pickImageFromGallery. Its path is sent to the crop and
     * add-card screens when the results for requests 1, 2 and 5 come back.
     */
    private var photoFile: File? = null
    private var photoPath: String? = null
    /**
     * Content Uri of photoFile, given to the camera as its output target and then to the crop
     * screen for request 2; it is only set by takePhoto.
     */
    private var photoUri: Uri? = null
    /**
     * Deferred drawer action: "no_action", "new_category" or "long_click". onDrawerClosed runs it
     * and resets it to "no_action".
     */
    private var currentDrawerAction: String = "no_action"
    /**
     * Index of the selected pager page, or -1 before any page was selected. It is also sent to
     * AddCardActivity as the category position.
     */
    var lastViewPagerSwipedPosition: Int = -1

    /**
     * Profile identifiers checked in profileChangedListener: idFirst starts Google sign-in and
     * idSecond syncs the user's bucket.
     */
    val idFirst: Long = 1001L
    val idSecond: Long = 1003L

    // Hides the FAB, then takes a photo if the cards limit allows it
    private val addBtnClickListener = View.OnClickListener {
        // The FAB is hidden first, and the limit check and camera start run in onHidden, so the
        // next screen opens after the hide animation.
        findViewById<FloatingActionButton>(R.id.fab).hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton) {
                super.onHidden(fab)
                if (checkCardsLimit()) {
                    checkCameraPermission()
                }
            }
        })
    }

    /**
     * Opens the popup menu with a shared-element transition from the FAB; the choice comes back as
     * request 7 with a "selection" extra.
     */
    private val fabMenuListener = View.OnClickListener { v ->
        val intent = Intent(this@MainViewActivity, PopupMenuActivity::class.java)
        val options = ActivityOptions.makeSceneTransitionAnimation(this@MainViewActivity, v, getString(2131689952))
        startActivityForResult(intent, 7, options.toBundle())
    }

    /**
     * Wraps the base context with IconicsContextWrapper so that the Iconics library can resolve
     * icon references in views this activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase))
    }

    override fun finish() {
        super.finish()
        Log.i("MyLog", "finish MainViewActivity")
    }

    /**
     * Static state lives here, outside any instance, so it survives recreation of the activity
     * within the process and other classes can read it; loadGroupData and onCreate refill it.
     */
    companion object {

        /**
         * Set in onCreate. Dialog code reads it through get(), so nothing is shown when the
         * activity has already been collected.
         */
        var activityRef: WeakReference<MainViewActivity>? = null

        /**
         * Database name of the shown group, set by loadGroupData. It stays unset until the first
         * load, and a group other than 0 or 1 keeps the previous value.
         */
        lateinit var db_name: String

        /**
         * One card list per pager page: the index is the page and also the index into
         * shownCategoryIds.
         */
        lateinit var cardShelves: Array<ArrayList<SearchCard>?>

        /**
         * Category ids of the shown group in categorySortOrder; their count is the number of pager
         * pages.
         */
        private lateinit var shownCategoryIds: IntArray

        /**
         * Category titles in the same order as shownCategoryIds, used as pager tab titles.
         */
        private lateinit var categoriesNames: Array<String>
        /**
         * Group-visibility setting: "0" keeps only the first group in the drawer, "1" only the
         * second, and "2" (the default) shows both.
         */
        private lateinit var groupsShown: String
        /**
         * Sort settings passed to CardsDao. A change to either is detected in the settings branch
         * of onActivityResult, which then reloads.
         */
        private lateinit var cardSortOrder: String
        private lateinit var categorySortOrder: String
        /**
         * Drawer titles of the two groups, refreshed by each buildDrawer call and changed by
         * renameGroup; the rename dialog prefills them.
         */
        private lateinit var firstGroupName: String
        private lateinit var secondGroupName: String

        /**
         * Page to open on the next onResume while refreshOnResume is set; -1 means none. onResume
         * resets it to -1.
         */
        var pendingPage: Int = -1

        /**
         * Whether cards show their name. prevShowName holds the value from before settings were
         * opened, so the pager is rebuilt only when the value changed.
         */
        var showName: Boolean = false
        private var prevShowName: Boolean = false

        var auth: FirebaseAuth? = null

        /**
         * Index of the group whose data is loaded, set by loadGroupData.
         */
        var groupIndex: Int = 0

        /**
         * Asks for a rebuild on the next return here. onResume, and results 4 and 6, clear it
         * after rebuilding.
         */
        var refreshOnResume: Boolean = false
        /**
         * Sum of the card counts of both group databases from updateCardCounters. The free-limit
         * checks subtract CardsDao(this, "").countAllCards() from it.
         */
        var cardCount: Int = 0

        /**
         * When true, the card-limit checks are skipped and buildDrawer removes the premium item.
         */
        var fullVersion: Boolean = false

        // Reads the group name stored in the group's database, falling back to the default name
        fun groupName(context: Context, index: Int): String {
            var dbName = ""
            var title: String
            when (index) {
                0 -> {
                    dbName = AppConstants.workDbName
                    title = context.resources.getString(R.string.nav_work_cards)
                }
                1 -> {
                    dbName = AppConstants.personalDbName
                    title = context.resources.getString(R.string.nav_personal_cards)
                }
                else -> title = ""
            }
            // The group database is opened with version 5, and sqlite_master is checked for
            // Group_names, the table renameGroup creates. The default title from above is kept
            // when the table is missing.
            val db: SQLiteDatabase = CardDatabaseHelper(context, dbName, 5).readableDatabase
            var cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", arrayOf("table", "Group_names"))
            if (cursor.count != 0) {
                cursor.close()
                // Only the first row is read; renameGroup drops and recreates the table, so it
                // holds one row.
                cursor = db.query("Group_names", arrayOf("group_name"), null, null, null, null, null)
                cursor.moveToFirst()
                title = cursor.getString(cursor.getColumnIndex("group_name"))
                cursor.close()
            } else cursor.close()
            db.close()
            return title
        }

        fun createLimitDialog(context: Context): MaterialDialog {
            // The literal 20 in the message is the same limit that checkCardsLimit enforces.
            // Callers replace the negative button's action so that it opens PurchasesActivity.
            val message = context.getString(2131689662) + "20" + context.getString(2131689663)
            return MaterialDialog(context).apply {
                title(2131689664)
                message(text = message)
                positiveButton(2131689601)
                negativeButton(2131689625)
            }
        }
    }

    /**
     * The positive button opens the store listing and clears the "later" flag. The negative button
     * and cancel both set the flag and schedule the next prompt 15 launches ahead; onCreate
     * compares launchCount with it. Example: dismissed at launch 20, the prompt comes back at
     * launch 35.
     */
    fun showRateDialog() {
        val dialog = MaterialDialog(this)
        dialog.title(2131689611)
        dialog.message(2131689610)
        dialog.positiveButton(2131689601) {
            val marketIntent = Intent("android.intent.action.VIEW")
            marketIntent.data = Uri.parse("market://details?id=com.example.cardholder")
            startActivity(marketIntent)
            sharedPref.edit().putBoolean(AppConstants.rateLaterPressedKey, false).apply()
        }
        dialog.negativeButton(2131689609) {
            sharedPref.edit().putBoolean(AppConstants.rateLaterPressedKey, true).apply()
            sharedPref.edit().putInt(AppConstants.ratePromptCounterKey, launchCount + 15).apply()
        }
        dialog.onCancel {
            sharedPref.edit().putBoolean(AppConstants.rateLaterPressedKey, true).apply()
            sharedPref.edit().putInt(AppConstants.ratePromptCounterKey, launchCount + 15).apply()
        }
        dialog.show()
    }

    /**
     * Makes sure the temp directory exists and takes a temp file from it; if that fails, a confirm
     * dialog is shown and nothing starts. The file's content Uri goes into the "output" extra, so
     * the camera writes the full image there, and the result returns as request 2.
     */
    fun takePhoto() {
        tempFilePath.mkdirs()
        try {
            photoFile = tempFile
        } catch (e: Exception) {
            Utils.createConfirmDialog(this) { }.show()
            return
        }
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        if (photoFile != null) {
            photoPath = photoFile?.absolutePath
            photoFile?.let { photoUri = Utils.getUriFromFile(this, it) }
            val uri = photoUri
            if (uri != null) {
                captureIntent.putExtra("output", uri)
                // Without an app that handles image capture, an info dialog is shown instead of
                // starting the intent.
                if (captureIntent.resolveActivity(packageManager) != null) {
                    startActivityForResult(captureIntent, 2)
                } else {
                    val dialog = MaterialDialog(this)
                    dialog.message(2131689767)
                    dialog.positiveButton(2131689598)
                    dialog.show()
                }
            }
        }
    }

    /**
     * Badge identifiers 0 and 1 match the two group items of the drawer, so this must run after
     * buildDrawer to be visible. The returned total is what callers store in cardCount.
     */
    fun updateCardCounters(): Int {
        val workCount = CardsDao(this, AppConstants.workDbName).countCards()
        materialDrawerAccountSwitcher?.updateBadge(0L, StringHolder(workCount.toString()))
        val personalCount = CardsDao(this, AppConstants.personalDbName).countCards()
        materialDrawerAccountSwitcher?.updateBadge(1L, StringHolder(personalCount.toString()))
        return workCount + personalCount
    }

    /**
     * Reloads the active group, builds a new adapter and tabs, and restores the last page.
     * ViewPager clamps an index of -1 to page 0. Clearing the update flag stops onResume from
     * reloading a second time.
     */
    fun updateViews() {
        loadGroupData(actGroupId)
        setupViewPager(findViewById(R.id.viewpager))
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setViewPager(findViewById(R.id.viewpager))
        findViewById<ViewPager>(R.id.viewpager).currentItem = lastViewPagerSwipedPosition
        sharedPref.edit().putBoolean(AppConstants.updateKey, false).apply()
    }

    // Adds the columns missing in databases created by older versions
    fun checkDatabaseColumns() {
        // Runs on a background thread, concurrently with the UI's first reads. The same six tables
        // are checked in both group databases, and each is created only when hasTable reports it
        // missing, so later launches create nothing.
        object : Thread() {
            override fun run() {
                val workDao = CardsDao(this@MainViewActivity, AppConstants.workDbName)
                if (!workDao.hasTable("Vertical_flags")) {
                    workDao.createTable("Vertical_flags")
                }
                if (!workDao.hasTable("phone_labels")) {
                    workDao.createTable("phone_labels")
                }
                if (!workDao.hasTable("custom_labels")) {
                    workDao.createTable("custom_labels")
                }
                if (!workDao.hasTable("tab_sn_names")) {
                    workDao.createTable("tab_sn_names")
                }
                if (!workDao.hasTable("tab_sn_links")) {
                    workDao.createTable("tab_sn_links")
                }
                if (!workDao.hasTable("tab_extra_emails")) {
                    workDao.createTable("tab_extra_emails")
                }
                val personalDao = CardsDao(this@MainViewActivity, AppConstants.personalDbName)
                if (!personalDao.hasTable("Vertical_flags")) {
                    personalDao.createTable("Vertical_flags")
                }
                if (!personalDao.hasTable("phone_labels")) {
                    personalDao.createTable("phone_labels")
                }
                if (!personalDao.hasTable("custom_labels")) {
                    personalDao.createTable("custom_labels")
                }
                if (!personalDao.hasTable("tab_sn_names")) {
                    personalDao.createTable("tab_sn_names")
                }
                if (!personalDao.hasTable("tab_sn_links")) {
                    personalDao.createTable("tab_sn_links")
                }
                if (!personalDao.hasTable("tab_extra_emails")) {
                    personalDao.createTable("tab_extra_emails")
                }
            }
        }.start()
    }

    /**
     * The positive button and cancel both close the activity. The negative button opens the app
     * settings as request 18, and when that returns, onActivityResult asks for the permission
     * again.
     */
    fun createPermissionDeniedDialog(): MaterialDialog {
        val dialog = MaterialDialog(this)
        dialog.title(R.string.app_name)
        dialog.message(2131689768)
        dialog.positiveButton(2131689601) {
            finish()
        }
        dialog.negativeButton(2131689761) {
            openAppSettings()
        }
        dialog.onCancel {
            finish()
        }
        return dialog
    }

    /**
     * Returns an unstarted thread; renameGroup starts it only for a signed-in user.
     */
    fun groupNameUploadThread(group: Int): Thread {
        return UploadDbThread(group)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("MyLog", "onActivityResult : resultCode - $resultCode")
        // Request 18 is handled before the result-code check because the system settings screen
        // does not return RESULT_OK. The permission request is repeated on every return.
        if (requestCode == 18) {
            requestCameraPermission()
            return
        }
        // Every other request is ignored unless it returned RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // This is the same preference that showAutoCropDialog turns on; it picks which crop screen
        // requests 1 and 2 start.
        val cropActivity = if (preferences.getBoolean(getString(2131689822), false)) {
            SmartCropActivity::class.java
        } else {
            CropActivity::class.java
        }
        when (requestCode) {
            // Request 9: the card details screen returned an action and possibly an update flag.
            9 -> if (data != null) {
                handleCardDetailsResult(data)
            }
            // Request 17: Google sign-in. On success the account is handed to the account
            // controller for the Firebase login; on failure a toast is shown.
            17 -> {
                val response = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (response.isSuccess) {
                    accountController.firebaseAuthWithGoogle(response.signInAccount)
                } else {
                    Toast.makeText(this, getString(2131689528), Toast.LENGTH_SHORT).show()
                }
            }
            // Request 1: gallery pick. The picked content Uri is the crop input, and photoPath is
            // where the crop result is written.
            1 -> {
                val cropIntent = Intent(this, cropActivity)
                cropIntent.data = data?.data
                cropIntent.putExtra(AppConstants.resultFilePathKey, photoPath)
                startActivityForResult(cropIntent, 5)
            }
            // Request 2: camera. The image is already in photoUri, which becomes the crop input.
            2 -> {
                val cropIntent = Intent(this, cropActivity)
                cropIntent.data = photoUri
                cropIntent.putExtra(AppConstants.resultFilePathKey, photoPath)
                startActivityForResult(cropIntent, 5)
            }
            // Request 3: search closed. Pages are reloaded only when something set the update
            // flag.
            3 -> if (sharedPref.getBoolean(AppConstants.updateKey, false)) {
                updateViews()
            }
            // Request 4: settings or category editor closed. If the group setting changed, the
            // drawer is rebuilt, and when only one group is now shown and it is not the active
            // one, the view switches to it. Example: active group 1 and setting "0" gives
            // actGroupId 0 and switchGroup(0).
            4 -> {
                val groupSetting = preferences.getString(getString(2131689841), "2")
                if (groupSetting != null && groupSetting != groupsShown) {
                    groupsShown = groupSetting
                    buildDrawer()
                    if (groupSetting != "2" && groupSetting != actGroupId.toString()) {
                        actGroupId = groupSetting.toInt()
                        buildDrawer()
                        switchGroup(actGroupId)
                    }
                }
                // The pager is rebuilt only when the name setting differs from the value captured
                // before settings opened.
                showName = preferences.getBoolean(resources.getString(2131689834), true)
                if (showName != prevShowName) {
                    setupViewPager(findViewById(R.id.viewpager))
                    findViewById<ViewPager>(R.id.viewpager).setCurrentItem(lastViewPagerSwipedPosition, true)
                }
                // With a non-null default, cardsOrder is non-null whenever the key is absent, and
                // in that case updateViews runs on every return from request 4, even without a
                // change.
                val cardsOrder = preferences.getString(resources.getString(2131689842), "1")
                if (cardsOrder != null) {
                    if (cardsOrder != cardSortOrder) {
                        cardSortOrder = cardsOrder
                    }
                    updateViews()
                }
                // Handling refreshOnResume here and clearing it keeps onResume from rebuilding a
                // second time.
                if (refreshOnResume) {
                    buildDrawer()
                    updateViews()
                    refreshOnResume = false
                }
                val categoriesOrder = preferences.getString(resources.getString(2131689825), "2")
                if (categoriesOrder != null && categoriesOrder != categorySortOrder) {
                    categorySortOrder = categoriesOrder
                    buildDrawer()
                    updateViews()
                }
                // The FAB mode is re-applied in case the setting was toggled.
                fabMenuEnabled = preferences.getBoolean(resources.getString(2131689838), true)
                if (fabMenuEnabled) {
                    findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(fabMenuIcon)
                    findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabMenuListener)
                } else {
                    findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(cameraIcon)
                    findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(addBtnClickListener)
                }
            }
            // Request 5: crop finished. Orientation is locked to portrait, and the add screen gets
            // the photo path, the current page as the category position, and the vertical flag
            // from the crop result. It returns as request 6.
            5 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                val addIntent = Intent(this, AddCardActivity::class.java)
                addIntent.putExtra(AppConstants.sourceFilePathKey, photoPath)
                addIntent.putExtra(AppConstants.categoryPositionKey, lastViewPagerSwipedPosition)
                addIntent.putExtra(AppConstants.verticalCardKey, data?.getBooleanExtra(AppConstants.verticalCardKey, false))
                startActivityForResult(addIntent, 6)
            }
            // Request 6: a card was added. The drawer is rebuilt if the user signed in on that
            // screen, and the page the card went to becomes the current page.
            6 -> {
                if (data != null) {
                    if (data.getBooleanExtra("userSigned", false)) {
                        buildDrawer()
                    }
                    lastViewPagerSwipedPosition = data.getIntExtra(AppConstants.categoryPositionKey, 0)
                }
                if (sharedPref.getBoolean("offlineMode", false)) {
                    updateViews()
                }
                // The search index is rebuilt so that the new card can be found; a new task
                // instance is needed for every execute call.
                GetSearchDataAsync(this).execute(SearchDataSource(this))
                if (refreshOnResume) {
                    buildDrawer()
                    refreshOnResume = false
                }
                if (!fullVersion) {
                    val dao = CardsDao(this, "")
                    // cardCount was taken before the card was added, so +1 counts the new card.
                    // Example: cardCount 16 and countAllCards 0 give 17, which is in the 16–19
                    // range and shows the limit warning; a result of exactly 5 warns too.
                    val usedCards = cardCount + 1 - dao.countAllCards()
                    if (usedCards == 5) {
                        val dialog = createLimitDialog(this)
                        dialog.negativeButton {
                            startActivity(Intent(this, PurchasesActivity::class.java))
                        }
                        dialog.title(text = usedCards.toString() + getString(2131689665))
                        dialog.show()
                    }
                    if (usedCards < 20 && usedCards > 15) {
                        val dialog = createLimitDialog(this)
                        dialog.negativeButton {
                            startActivity(Intent(this, PurchasesActivity::class.java))
                        }
                        dialog.title(text = usedCards.toString() + getString(2131689665))
                        dialog.show()
                    }
                }
            }
            // Request 7: popup menu choice. 0 picks from the gallery and 1 takes a photo, both
            // only after the limit check; a missing selection (-1) shows a toast, and any other
            // value does nothing.
            7 -> {
                val selection = data?.getIntExtra("selection", -1) ?: -1
                if (selection != -1) {
                    if (selection != 0) {
                        if (selection == 1 && checkCardsLimit()) {
                            checkCameraPermission()
                        }
                    } else if (checkCardsLimit()) {
                        pickImageFromGallery()
                    }
                } else {
                    showToast("Action cannot be completed.")
                }
            }
        }
        // The super call comes last, so fragments receive the result after this activity has
        // handled it.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Preferences are read before any drawer or pager work, because buildDrawer and loadGroupData
     * use groupsShown and the sort orders. The layout must be set before the findViewById calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("MyLog", "----------------------------------------------------------- ")
        activityRef = WeakReference(this)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        groupsShown = preferences.getString(resources.getString(2131689841), "2") ?: "2"
        showName = preferences.getBoolean(resources.getString(2131689834), true)
        cardSortOrder = preferences.getString(resources.getString(2131689842), "1") ?: "1"
        categorySortOrder = preferences.getString(resources.getString(2131689825), "2") ?: "2"
        launchCount = sharedPref.getInt("launch_counter", 0)
        setContentView(2131492902)
        // The counter is incremented and saved before the launch-number checks below, so the first
        // launch sees 1.
        launchCount++
        sharedPref.edit().putInt("launch_counter", launchCount).apply()
        mBillingController = BillingController(this)
        // The billing manager reports purchases to the listener supplied by the purchase handler.
        mBillingManager = BillingManager(this, mBillingController.getPurchaseListener())
        accountController = AccountController(this)
        // The Firebase auth instance comes from the account controller and is kept in the
        // companion object for the other methods.
        auth = accountController.getAuth()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        fabMenuIcon = IconicsDrawable(this)
            .icon(CommunityMaterial.Icon.cmd_camera_enhance)
            .colorRes(2131100452)
            .sizeDp(18)
            .paddingDp(1)
        cameraIcon = IconicsDrawable(this)
            .icon(CommunityMaterial.Icon.cmd_camera)
            .colorRes(2131100452)
            .sizeDp(18)
            .paddingDp(1)
        fabMenuEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(resources.getString(2131689838), true)
        if (fabMenuEnabled) {
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(fabMenuIcon)
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabMenuListener)
        } else {
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(cameraIcon)
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(addBtnClickListener)
        }
        when (launchCount) {
            1 -> {
                // Thumbnail size for a 9:5 card: width is the screen width minus 20 dp, and height
                // is width*5/9 in integer math. Example: 1080 px screen at density 3 gives 1080-60
                // = 1020 and 1020*5/9 = 566.
                val thumbWidth = (DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 20.0f)).toInt()
                val thumbHeight = thumbWidth * 5 / 9
                sharedPref.edit().putInt("thumb_width", thumbWidth).apply()
                sharedPref.edit().putInt("thumb_height", thumbHeight).apply()
                initFirstLaunch()
                // An incoming "SignInRequest" extra starts Google sign-in right away as request
                // 17.
                if (intent.getBooleanExtra("SignInRequest", false)) {
                    startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(accountController.googleApiClient), 17)
                }
            }
            5 -> showAutoCropDialog()
            20 -> showRateDialog()
        }
        if (sharedPref.getBoolean(AppConstants.rateLaterPressedKey, false)) {
            val rateLaunch = sharedPref.getInt(AppConstants.ratePromptCounterKey, 0)
            // Fires only at the exact launch number scheduled by a "later" answer in
            // showRateDialog.
            if (launchCount == rateLaunch) {
                showRateDialog()
            }
        }
        // On later launches, buildDrawer runs first; through updateCardCounters it sets cardCount,
        // which the sign-in prompt below reads. Launch 1 does the same loading through
        // initFirstLaunch with group 1.
        if (launchCount > 1) {
            buildDrawer()
            setBackdrop(actGroupId)
            loadGroupData(actGroupId)
            // Users who are not signed in and have more than 2 cards are sent to Google sign-in on
            // each such launch.
            if (auth?.currentUser == null && cardCount > 2) {
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(accountController.googleApiClient), 17)
            }
        }
        // The pager stays invisible until the pagerUp animation started in onPostCreate ends and
        // reveals it.
        findViewById<ViewPager>(R.id.viewpager).visibility = View.INVISIBLE
        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Records the page for later restores and brings the FAB back if it had been moved off
            // screen.
            override fun onPageSelected(position: Int) {
                lastViewPagerSwipedPosition = position
                findViewById<FloatingActionButton>(R.id.fab).animate().translationY(0.0f).start()
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
        findViewById<ViewPager>(R.id.viewpager).setPageTransformer(true, DepthPageTransformer())
        // Needs shownCategoryIds and categoriesNames, which both launch branches above have
        // loaded.
        setupViewPager(findViewById(R.id.viewpager))
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setViewPager(findViewById(R.id.viewpager))
        findViewById<ViewPager>(R.id.viewpager).setBackgroundColor(Utils.getBackgroundColor(this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(2131558405, menu)
        searchMenuItem = menu.findItem(2131296695)
        // The search item starts hidden and is shown once the task below reports it has finished.
        searchMenuItem?.icon = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_magnify)
            .colorRes(2131100452)
            .sizeDp(18)
        searchMenuItem?.isVisible = false
        // A new task is created each time the menu is built, and onDestroy detaches its listener.
        getSearchDataAsync = GetSearchDataAsync(this)
        // The search item is shown once the search data is loaded
        getSearchDataAsync.setOnSearchFinishedListener(object : GetSearchDataAsync.SearchFinishedListener {
            override fun onTaskFinished() {
                if (searchMenuItem != null) {
                    searchMenuItem?.isVisible = true
                }
            }
        })
        getSearchDataAsync.execute(SearchDataSource(this))
        return true
    }

    /**
     * Detaching the listener stops the search task from touching this activity after it is
     * destroyed. EventBus unregistration pairs with the registration in onPostCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i("MyLog", "MainActivity | onDestroy")
        try {
            getSearchDataAsync.setOnSearchFinishedListener(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mBillingManager.destroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread; any MessageHolder posted on the default bus reloads the pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageHolder) {
        Log.i("MyLog", "onMessageEvent :  MainView - " + event.getMessage())
        updateViews()
    }

    /**
     * The home item is consumed with no action here. The search item hides the FAB and opens
     * search as request 3, then still falls through to super for the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            return true
        }
        if (itemId == 2131296695) {
            findViewById<FloatingActionButton>(R.id.fab).hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton) {
                    super.onHidden(fab)
                    val searchIntent = Intent(this@MainViewActivity, SearchActivity::class.java)
                    startActivityForResult(searchIntent, 3)
                    this@MainViewActivity.setupTransitionAnimations()
                }
            })
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.i("MyLog", "onPause ")
        // One-shot skip: when set, the next pause leaves the drawer and the FAB as they are.
        if (skipOnPause) {
            skipOnPause = false
            return
        }
        val drawer = materialDrawerAccountSwitcher
        if (drawer != null && drawer.isDrawerOpen) {
            drawer.closeDrawer()
        }
        // The FAB is hidden on pause, and onResume shows it again after 300 ms.
        findViewById<FloatingActionButton>(R.id.fab).hide()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        Log.i("MyLog", "MainActivity | onPostCreate")
        // The table check runs before EventBus registration and the entry animation.
        checkDatabaseColumns()
        EventBus.getDefault().register(this)
        pagerUp = AnimationUtils.loadAnimation(this, R.anim.slide_from_down)
        // Entry animation of the pager: it slides up for 600 ms, and when it ends the listener
        // makes the pager visible.
        pagerUp.duration = 600L
        pagerUp.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ViewPager>(R.id.viewpager).visibility = View.VISIBLE
            }
        })
        findViewById<ViewPager>(R.id.viewpager).startAnimation(pagerUp)
        // For a signed-in user, the cleaning service runs until the "cleaning complete" preference
        // is set.
        if (auth?.currentUser != null && !sharedPref.getBoolean("cleaning complete", false)) {
            startService(Intent(this, CleaningService::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != 18) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An empty grantResults (the request was interrupted) counts as denied and shows the
        // denied dialog.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
            return
        }
        createPermissionDeniedDialog().show()
    }

    /**
     * The FAB comes back 300 ms after resume. A pending refresh rebuilds the drawer and pages and
     * jumps to pendingPage; the flag is cleared even when no page was pending.
     */
    override fun onResume() {
        super.onResume()
        Log.i("MyLog", "MainViewActivity | onResume")
        showFabDelayed(300L)
        if (refreshOnResume) {
            if (pendingPage != -1) {
                buildDrawer()
                updateViews()
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(pendingPage, true)
                findViewById<ViewPager>(R.id.viewpager).currentItem = pendingPage
            }
            pendingPage = -1
            refreshOnResume = false
        }
        // A card edited or rotated meanwhile set the update flag: the list is reloaded.
        if (sharedPref.getBoolean(AppConstants.updateKey, false)) updateViews()
        // cardCount is recomputed on every resume, so the card-limit checks use current counts.
        cardCount = updateCardCounters()
    }

    override fun onStart() {
        super.onStart()
        Log.i("MyLog", "MainViewActivity | onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.i("MyLog", "MainViewActivity | onStop ")
    }

    fun removePremiumItem() {
        // Identifier 8 is the premium option item created in buildDrawer.
        materialDrawerAccountSwitcher?.removeItem(8L)
    }

    fun openAboutApp() {
        startActivity(Intent(this, AboutAppActivity::class.java))
        setupTransitionAnimations()
    }

    fun openAppSettings() {
        // Opens this app's system details page as request 18; onActivityResult asks for the camera
        // permission again when it returns.
        startActivityForResult(Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:$packageName")), 18)
    }

    // Shows the premium dialog and returns false once the free cards limit is reached
    fun checkCardsLimit(): Boolean {
        var allowed = true
        if (fullVersion) {
            return true
        }
        val dao = CardsDao(this, "")
        if (cardCount - dao.countAllCards() >= 20) {
            val dialog = createLimitDialog(this)
            dialog.negativeButton {
                startActivity(Intent(this, PurchasesActivity::class.java))
            }
            dialog.show()
            allowed = false
        }
        return allowed
    }

    fun requestCameraPermission() {
        val permissions = arrayOf("android.permission.CAMERA")
        // When the system says no rationale is needed, the permission is requested directly.
        // Otherwise an explanation dialog asks first, and its negative button only closes the
        // dialog. Both paths report to onRequestPermissionsResult with code 18.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            ActivityCompat.requestPermissions(this, permissions, 18)
            return
        }
        val dialog = MaterialDialog(this)
        dialog.title(R.string.app_name)
        dialog.message(2131689795)
        dialog.positiveButton(2131689601) {
            ActivityCompat.requestPermissions(this, permissions, 18)
        }
        dialog.negativeButton(2131689597)
        dialog.cancelOnTouchOutside(true)
        dialog.cancelable(false)
        dialog.show()
    }

    /**
     * Finishes this activity and starts the app's launch intent in a new task with the stack above
     * it cleared.
     */
    fun restartApp() {
        val packageManager = baseContext.packageManager
        val launchIntent = packageManager.getLaunchIntentForPackage(baseContext.packageName)
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        startActivity(launchIntent)
    }

    /**
     * Only sets the flag; the premium drawer item goes away at the next buildDrawer. On the first
     * launch without a sign-in request, a dialog suggests signing in, built on the context held by
     * activityRef.
     */
    fun onFullVersionPurchased() {
        fullVersion = true
        if (sharedPref.getInt("launch_counter", 0) == 1 && !intent.getBooleanExtra("SignInRequest", false)) {
            val reference = activityRef
            if (reference != null) {
                val context: Context = reference.get()!!
                val dialog = MaterialDialog(context)
                dialog.title(2131689633)
                dialog.message(2131689632)
                dialog.positiveButton(2131689601) {
                    val signInIntent = Auth.GoogleSignInApi.getSignInIntent(accountController.googleApiClient)
                    startActivityForResult(signInIntent, 17)
                }
                dialog.show()
            }
        }
    }

    // CloudBackupManager calls these after sign-in and after the cloud databases are restored
    fun onSignedIn() {
        buildDrawer()
    }

    /**
     * After a restore, the drawer is rebuilt with the new names and counts, and the pages are
     * reloaded from the restored databases.
     */
    fun onDataRestored() {
        buildDrawer()
        updateViews()
    }

    // Builds the navigation drawer with both card groups and the option items
    fun buildDrawer() {
        // The old drawer's items are cleared before a new drawer replaces it. The header shows the
        // account when a user is signed in, otherwise a sign-in header.
        materialDrawerAccountSwitcher?.removeAllItems()
        val header: AccountHeader = if (accountController.getAuth()?.currentUser != null) {
            accountController.createAccountHeader()
        } else {
            accountController.createSignInHeader()
        }
        firstGroupName = groupName(this, 0)
        // The group item and its category sub-items all use the group index (0 here) as
        // identifier; tags tell them apart: "first_group", a category index, or "new_category".
        val firstGroupItem = PrimaryDrawerItem()
            .withName(StringHolder(firstGroupName))
            .withIdentifier(0L)
            .withTag("first_group")
            .withIcon(CommunityMaterial.Icon.cmd_folder_multiple_outline)
            .withBadge(StringHolder("0"))
            .withSelectable(false)
            .withSubItems(createCategoryItems(groupCategoriesNames(0), 2131100455))
        secondGroupName = groupName(this, 1)
        val secondGroupItem = PrimaryDrawerItem()
            .withName(StringHolder(secondGroupName))
            .withIdentifier(1L)
            .withTag("second_group")
            .withIcon(CommunityMaterial.Icon.cmd_folder_multiple_outline)
            .withBadge(StringHolder("0"))
            .withSelectable(false)
            .withSubItems(createCategoryItems(groupCategoriesNames(1), 2131100301))
        materialDrawerAccountSwitcher = DrawerBuilder()
            .withActivity(this)
            .withToolbar(findViewById<Toolbar>(R.id.toolbar))
            .withTranslucentStatusBar(false)
            .withAccountHeader(header)
            .withActionBarDrawerToggleAnimated(true)
            .addDrawerItems(
                firstGroupItem,
                secondGroupItem,
                SectionDrawerItem()
                    .withName(2131689758)
                    .withDivider(true),
                PrimaryDrawerItem()
                    .withName(2131689756)
                    .withIdentifier(2L)
                    .withTag("option_tag")
                    .withIcon(CommunityMaterial.Icon.cmd_filter_outline)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withName(2131689760)
                    .withIdentifier(3L)
                    .withTag("option_tag")
                    .withIcon(CommunityMaterial.Icon2.cmd_magnify)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withName(2131689761)
                    .withIdentifier(4L)
                    .withTag("option_tag")
                    .withIcon(CommunityMaterial.Icon2.cmd_tune)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withName(2131689941)
                    .withIdentifier(8L)
                    .withTag("option_tag")
                    .withIcon(CommunityMaterial.Icon2.cmd_star_outline)
                    .withSelectable(false),
                DividerDrawerItem(),
                PrimaryDrawerItem()
                    .withName(2131689754)
                    .withIdentifier(5L)
                    .withTag("option_tag")
                    .withIcon(CommunityMaterial.Icon2.cmd_information_outline)
                    .withSelectable(false)
            )
            .withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener { _, _, drawerItem ->
                currentDrawerPosition = drawerItem.identifier.toInt()
                // Option items only record the choice and close the drawer; onDrawerClosed starts
                // the screen after the close animation. Clicks with identifier 0 or 1 change
                // nothing here.
                if (currentDrawerPosition != 0 && currentDrawerPosition != 1) {
                    groupDrawerItemClicked = true
                    materialDrawerAccountSwitcher?.closeDrawer()
                }
                true
            })
            .withOnDrawerItemLongClickListener(Drawer.OnDrawerItemLongClickListener { _, _, drawerItem ->
                if (drawerItem.tag == "new_category") {
                    return@OnDrawerItemLongClickListener false
                }
                when (drawerItem.identifier.toInt()) {
                    0 -> if (drawerItem.tag == "first_group") {
                        showGroupRenameDialog(0)
                    } else {
                        currentDrawerAction = "long_click"
                        currentDrawerIdentifier = drawerItem
                        materialDrawerAccountSwitcher?.closeDrawer()
                    }
                    1 -> if (drawerItem.tag == "second_group") {
                        showGroupRenameDialog(1)
                    } else {
                        currentDrawerAction = "long_click"
                        currentDrawerIdentifier = drawerItem
                        materialDrawerAccountSwitcher?.closeDrawer()
                    }
                    4 -> onSettingsLongClick()
                }
                false
            })
            .withSelectedItem(-1L)
            .build()
        // Counts are refreshed after the new drawer exists, so the badges land on its group items.
        cardCount = updateCardCounters()
        drawerLayout = materialDrawerAccountSwitcher?.drawerLayout
        drawerLayout?.setDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                // Any selection is cleared 300 ms after the drawer opens, since items are built
                // non-selectable and no item should stay highlighted.
                Handler().postDelayed({
                    materialDrawerAccountSwitcher?.setSelection(-1L)
                }, 300L)
                // From the fourth launch, while "rename_tip" is true, the tip screen opens with
                // the header size; skipOnPause keeps the drawer open during it.
                if (launchCount > 3 && sharedPref.getBoolean("rename_tip", true)) {
                    skipOnPause = true
                    val headerHeight: Int? = materialDrawerAccountSwitcher?.header?.height
                    val headerWidth: Int? = materialDrawerAccountSwitcher?.header?.width
                    startActivity(Intent(this@MainViewActivity, GroupRenameTipActivity::class.java)
                            .putExtra("drawerHeaderHeight", headerHeight)
                            .putExtra("drawerHeaderWidth", headerWidth))
                }
                findViewById<FloatingActionButton>(R.id.fab).hide()
            }

            override fun onDrawerClosed(drawerView: View) {
                // An option click wins. Otherwise a new-category action opens the editor with -2
                // for the clicked group, a long-click action opens the editor for that category,
                // and in the remaining cases the FAB is shown again.
                if (groupDrawerItemClicked) {
                    onDrawerOptionSelected(currentDrawerPosition)
                    groupDrawerItemClicked = false
                } else {
                    if (currentDrawerAction == "new_category") {
                        if (currentDrawerPosition == 0) {
                            openCategoryEditor(AppConstants.workDbName, -2)
                        } else {
                            openCategoryEditor(AppConstants.personalDbName, -2)
                        }
                        currentDrawerAction = "no_action"
                    } else {
                        findViewById<FloatingActionButton>(R.id.fab).show()
                    }
                    if (currentDrawerAction == "long_click") {
                        editCategory(currentDrawerIdentifier!!)
                        currentDrawerAction = "no_action"
                        currentDrawerIdentifier = null
                    } else {
                        findViewById<FloatingActionButton>(R.id.fab).show()
                    }
                }
            }

            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        })
        // Items are removed after the build, so both groups always have identifiers 0 and 1
        // whatever the setting.
        if (groupsShown == "0") {
            materialDrawerAccountSwitcher?.removeItems(1L)
        }
        if (groupsShown == "1") {
            materialDrawerAccountSwitcher?.removeItems(0L)
        }
        if (fullVersion) removePremiumItem()
    }

    /**
     * Offers auto crop only while the preference is off; accepting turns it on, and
     * onActivityResult then picks the smart crop screen.
     */
    fun showAutoCropDialog() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (!preferences.getBoolean(getString(2131689822), false)) {
            val dialog = MaterialDialog(this)
            dialog.title(2131689623)
            dialog.message(2131689622)
            dialog.positiveButton(2131689621) {
                preferences.edit().putBoolean(getString(2131689822), true).apply()
                showToastLong(getString(R.string.dlg_auto_crop_toast))
            }
            dialog.negativeButton(2131689597)
            dialog.cancelable(false)
            dialog.show()
        }
    }

    /**
     * Identifiers match the option items in buildDrawer: 2 filter, 3 search, 4 settings, 5 about,
     * 8 premium; others are ignored.
     */
    fun onDrawerOptionSelected(id: Int) {
        when (id) {
            2 -> {
                startActivity(Intent(this, FilterActivity::class.java))
                setupTransitionAnimations()
            }
            3 -> {
                val searchIntent = Intent(this, SearchActivity::class.java)
                if (searchMenuItem!!.isVisible) {
                    startActivityForResult(searchIntent, 3)
                    setupTransitionAnimations()
                } else {
                    // Search data is still loading: open the search once the message is dismissed
                    val snackbar = Snackbar.make(findViewById<ViewPager>(R.id.viewpager), getString(2131689789), Snackbar.LENGTH_SHORT)
                    snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            startActivityForResult(searchIntent, 3)
                        }
                    })
                    snackbar.show()
                }
            }
            4 -> {
                // showName is captured before settings open, so the result handler for request 4
                // can tell whether it changed.
                prevShowName = showName
                startActivityForResult(Intent(this, SettingsActivity::class.java), 4)
                setupTransitionAnimations()
            }
            5 -> openAboutApp()
            8 -> {
                startActivityForResult(Intent(this, PurchasesActivity::class.java), 8)
                setupTransitionAnimations()
            }
        }
    }

    /**
     * Shown only on page 0, in the free version, and while "full_version_dialog" is false. The
     * first launch gets the confirm dialog and later launches the full-version dialog, both
     * through activityRef.
     */
    fun showFullVersionDialog(page: Int) {
        if (page == 0 && !fullVersion && !sharedPref.getBoolean("full_version_dialog", false)) {
            if (launchCount == 1) {
                activityRef?.get()?.let {
                    FullVersionDialog(it).createConfirmDialog().show()
                }
            } else {
                activityRef?.get()?.let {
                    FullVersionDialog(it).createFullVersionDialog().show()
                }
            }
        }
    }

    fun showGroupRenameDialog(group: Int) {
        var currentName = firstGroupName
        if (group == 1) {
            currentName = secondGroupName
        }
        val dialog = MaterialDialog(this)
        dialog.title(2131689766)
        // With waitForPositiveButton set, the callback runs only on the positive button;
        // renameGroup then ignores an unchanged name.
        dialog.input(hintRes = 2131689765, prefill = currentName, inputType = 1, waitForPositiveButton = true) { inputDialog, text ->
            inputDialog.setActionButtonEnabled(WhichButton.POSITIVE, text.length > 0)
            renameGroup(group, currentName, text.toString())
        }
        dialog.show()
    }

    fun initFirstLaunch() {
        // The first launch opens group 1, loading it the same way as later launches.
        actGroupId = 1
        buildDrawer()
        setBackdrop(actGroupId)
        loadGroupData(actGroupId)
    }

    fun loadGroupData(group: Int) {
        groupIndex = group
        // A group other than 0 or 1 keeps the previous db_name and loads that database again.
        if (group == 0) {
            db_name = AppConstants.workDbName
        } else if (group == 1) {
            db_name = AppConstants.personalDbName
        }
        val dao = CardsDao(this, db_name)
        // Names and ids are read with the same sort order, so a category has the same index in
        // both arrays, in cardShelves and in the pager.
        categoriesNames = dao.getCategoryNames(categorySortOrder)
        shownCategoryIds = dao.getCategoryIds(categorySortOrder)
        // Each row matches the category at the same index in shownCategoryIds, which is also the
        // pager page.
        cardShelves = arrayOfNulls(shownCategoryIds.size)
        for (index in shownCategoryIds.indices) {
            cardShelves[index] = dao.getCards(shownCategoryIds[index], cardSortOrder)
        }
    }

    /**
     * A new listener is created for each drawer item. The new-category item records the action and
     * closes the drawer. Other items wait 300 ms, close the drawer, switch groups if the item
     * belongs to the other group (rebuilding the drawer), and then select the page given by the
     * item's index tag.
     */
    fun categoryDrawerClick(): Drawer.OnDrawerItemClickListener {
        return Drawer.OnDrawerItemClickListener { _, _, drawerItem ->
            currentDrawerPosition = drawerItem.identifier.toInt()
            if (drawerItem.tag == "new_category") {
                currentDrawerAction = "new_category"
                materialDrawerAccountSwitcher?.closeDrawer()
            } else {
                Handler().postDelayed({
                    materialDrawerAccountSwitcher?.closeDrawer()
                    if (currentDrawerPosition != actGroupId) {
                        actGroupId = currentDrawerPosition
                        buildDrawer()
                        switchGroup(currentDrawerPosition)
                    }
                    // The category tag is its index in groupCategoriesNames. It matches the pager
                    // page because loadGroupData reads the names with the same
                    // categorySortOrder.
                    findViewById<ViewPager>(R.id.viewpager).setCurrentItem(drawerItem.tag.toString().toInt(), true)
                }, 300L)
            }
            true
        }
    }

    fun checkCameraPermission() {
        // The photo is taken at once when the permission is already granted; otherwise the request
        // flow ends in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            takePhoto()
        }
    }

    /**
     * Data is loaded before the adapter is rebuilt. The pager is hidden and pagerUp replayed,
     * which reveals it at the end, and the FAB returns after 400 ms.
     */
    fun switchGroup(group: Int) {
        actGroupId = group
        setBackdrop(group)
        loadGroupData(group)
        findViewById<ViewPager>(R.id.viewpager).visibility = View.INVISIBLE
        setupViewPager(findViewById(R.id.viewpager))
        findViewById<SlidingTabLayout>(R.id.sliding_tabs).setViewPager(findViewById(R.id.viewpager))
        findViewById<ViewPager>(R.id.viewpager).startAnimation(pagerUp)
        showFabDelayed(400L)
    }

    fun groupCategoriesNames(group: Int): Array<String> {
        // Any group other than 0 reads the personal database.
        val dbName = if (group != 0) AppConstants.personalDbName else AppConstants.workDbName
        val dao = CardsDao(this, dbName)
        return dao.getCategoryNames(categorySortOrder)
    }

    fun setBackdrop(group: Int) {
        // Group 0 uses one backdrop drawable and every other group the second; Glide loads it
        // center-cropped, and the toolbar scrim gets appBarColor.
        val backdropRes = if (group == 0) 2131230937 else 2131230914
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(appBarColor)
        GlideHelper.with(this).load(backdropRes).centerCrop().into(findViewById<ImageView>(R.id.backdrop))
    }

    /**
     * Actions reported by the move dialog go to the controller set up by the long click. Action 4
     * brings the FAB back and, through showFabDelayed, clears longClickInProgress.
     */
    override fun onTargetSelected(action: Int) {
        when (action) {
            0 -> bottomSheetController.onPickCard()
            1 -> bottomSheetController.onDeleteCard()
            2 -> bottomSheetController.openEditCard()
            3 -> bottomSheetController.showCardOptions()
            4 -> showFabDelayed(300L)
        }
    }

    fun profileChangedListener(): AccountHeader.OnAccountHeaderListener {
        // Returning false lets the account header continue its default handling of the profile
        // click.
        return AccountHeader.OnAccountHeaderListener { _, profile, _ ->
            val identifier = profile.identifier
            if (identifier == idFirst) {
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(accountController.googleApiClient)
                startActivityForResult(signInIntent, 17)
            } else if (identifier == idSecond) {
                // "userBucketExist" 0 shows a toast and 1 starts the sync; any other value does
                // nothing.
                when (sharedPref.getInt("userBucketExist", 0)) {
                    0 -> Toast.makeText(this, getString(2131689773), Toast.LENGTH_SHORT).show()
                    1 -> accountController.syncUserBucket()
                }
            }
            false
        }
    }

    /**
     * Ignored while a long click is being handled. Otherwise the FAB is hidden and the details
     * screen starts as request 9 once it is gone.
     */
    override fun onCardClicked(card_id: String, childName: String) {
        if (longClickInProgress) {
            return
        }
        val detailsIntent = Intent(this, CardDetailsActivity::class.java)
        detailsIntent.putExtra(AppConstants.cardIdKey, card_id)
        detailsIntent.putExtra(AppConstants.childNameKey, childName)
        findViewById<FloatingActionButton>(R.id.fab).hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton) {
                super.onHidden(fab)
                cardDetailsOpened = true
                startActivityForResult(detailsIntent, 9)
                this@MainViewActivity.setupCardViewTransitionAnimations()
            }
        })
    }

    override fun onCardLongClicked(card_id: String, childName: String, category: String) {
        // Set at once, before the FAB animation, so a tap during it cannot open the details
        // screen.
        longClickInProgress = true
        findViewById<FloatingActionButton>(R.id.fab).hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton) {
                super.onHidden(fab)
                sharedPref.edit().putString(AppConstants.cardIdKey, card_id).apply()
                bottomSheetController = BottomSheetController(this@MainViewActivity, card_id, childName)
                // bottomSheetController must be set before the dialog shows, because onActionSelected uses
                // it. The card id is also stored in sharedPref.
                MoveToDialog.newInstance(actGroupId, category).show(supportFragmentManager, "actionDialog")
            }
        })
    }

    /**
     * Uses the same temp-file setup as takePhoto but leaves photoUri unset, because the gallery's
     * own Uri is used when request 1 returns. Nothing happens if no app handles GET_CONTENT.
     */
    fun pickImageFromGallery() {
        tempFilePath.mkdirs()
        try {
            photoFile = tempFile
        } catch (e: Exception) {
            Utils.createConfirmDialog(this) { }.show()
            return
        }
        if (photoFile != null) {
            photoPath = photoFile?.absolutePath
            val galleryIntent = Intent("android.intent.action.GET_CONTENT")
            galleryIntent.type = "image/*"
            if (galleryIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(galleryIntent, 1)
            }
        }
    }

    fun editCategory(drawerItem: IDrawerItem<*, *>) {
        // The tag is the category index set by createCategoryItems; the "new_category" item never
        // reaches this method, because its long click returns early.
        when (drawerItem.identifier.toInt()) {
            0 -> openCategoryEditor(AppConstants.workDbName, drawerItem.tag as Int)
            1 -> openCategoryEditor(AppConstants.personalDbName, drawerItem.tag as Int)
        }
    }

    // Category items of a group, followed by the "new category" item
    fun createCategoryItems(names: Array<String>, color: Int): List<IDrawerItem<*, *>> {
        // The group identifier comes from the color: the first group's color gives 0 and any other
        // color gives 1. Each item's tag is its index in names, which categoryDrawerClick uses as
        // the pager page.
        val identifier = if (color == 2131100455) 0L else 1L
        val items = ArrayList<IDrawerItem<*, *>>()
        for (index in names.indices) {
            val item = SecondaryDrawerItem()
                .withName(names[index])
                .withTag(index)
                .withTextColorRes(color)
                .withIdentifier(identifier)
                .withOnDrawerItemClickListener(categoryDrawerClick())
            items.add(item)
        }
        val plusIcon = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_plus)
            .color(Utils.getAccentColor(this))
            .paddingDp(2)
        val newCategoryItem = SecondaryDrawerItem()
            .withName(2131689642)
            .withTag("new_category")
            .withIcon(plusIcon)
            .withIdentifier(identifier)
            .withSelectable(false)
            .withOnDrawerItemClickListener(categoryDrawerClick())
        items.add(newCategoryItem)
        return items
    }

    /**
     * The editor returns as request 4, so the settings branch of onActivityResult reloads the
     * views. A categoryId of -2 is passed for a new category.
     */
    fun openCategoryEditor(dbName: String, categoryId: Int) {
        val editorIntent = Intent(this, CategoryEditorActivity::class.java)
        editorIntent.putExtra(AppConstants.dbNameKey, dbName)
        editorIntent.putExtra(AppConstants.categoryPositionKey, categoryId)
        startActivityForResult(editorIntent, 4)
    }

    // Stores the new group name in the group's database and syncs it for signed-in users
    fun renameGroup(group: Int, oldName: String, newName: String) {
        // The drawer title is updated before the database write. The table is dropped and
        // recreated so it holds the new name as its only row, which groupName reads back.
        if (newName == oldName) {
            return
        }
        val dbName: String
        if (group == 0) {
            firstGroupName = newName
            dbName = AppConstants.workDbName
            materialDrawerAccountSwitcher?.updateName(0L, StringHolder(firstGroupName))
        } else {
            secondGroupName = newName
            dbName = AppConstants.personalDbName
            materialDrawerAccountSwitcher?.updateName(1L, StringHolder(secondGroupName))
        }
        val db: SQLiteDatabase = CardDatabaseHelper(this, dbName, 5).readableDatabase
        db.execSQL("DROP TABLE IF EXISTS Group_names")
        db.execSQL("CREATE TABLE Group_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name VARCHAR(100)); ")
        val values = ContentValues()
        values.put("group_name", newName)
        db.insert("Group_names", "_id", values)
        db.close()
        if (auth?.currentUser != null) {
            groupNameUploadThread(group).start()
        }
    }

    fun handleCardDetailsResult(data: Intent) {
        // Pages are reloaded when either the returned intent or the shared preference carries the
        // update flag.
        if (data.getBooleanExtra(AppConstants.updateKey, false) || sharedPref.getBoolean(AppConstants.updateKey, false)) {
            Log.i("MyLog", "updateViews")
            updateViews()
        }
        val action = data.getStringExtra(AppConstants.selectedActionKey)
        val cardId = data.getStringExtra(AppConstants.cardIdKey)
        val childName = data.getStringExtra(AppConstants.childNameKey)
        // A controller is created for the returned card even when no action follows. "share",
        // "remove" and "delete" map to its methods, and any other action does nothing.
        bottomSheetController = BottomSheetController(this, cardId, childName ?: "")
        when (action) {
            "share" -> bottomSheetController.showCardOptions()
            "remove" -> bottomSheetController.onPickCard()
            "delete" -> bottomSheetController.onDeleteCard()
        }
    }

    /**
     * A new adapter is built on every call, with one page per category id. offscreenPageLimit 4
     * keeps up to four pages on each side of the current one alive.
     */
    fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // Page count comes from shownCategoryIds. categoriesNames is loaded together with it and has
        // to be at least as long.
        val count = shownCategoryIds.size
        for (index in 0 until count) {
            adapter.addFragment(categoriesNames[index])
        }
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 4
    }

    fun showFabDelayed(delay: Long) {
        // The long-click block is cleared right away, and the FAB is shown after the delay on the
        // main looper.
        longClickInProgress = false
        Handler().postDelayed({
            findViewById<FloatingActionButton>(R.id.fab).show()
        }, delay)
    }

    // A long click on the settings item does nothing
    fun onSettingsLongClick() {}

    /**
     * Fragments are created in addFragment, and getItem hands each one its page position as an
     * argument; that position matches its index in cardShelves.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        val pageFragments = ArrayList<Fragment>()
        val pageTitles = ArrayList<String>()

        fun addFragment(title: String) {
            pageFragments.add(CardListFragment())
            pageTitles.add(title)
        }

        /**
         * FragmentPagerAdapter calls getItem only when no fragment exists yet for that position;
         * the position is attached to the fragment before it is returned.
         */
        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt(AppConstants.pagerPositionKey, position)
            val fragment = pageFragments[position]
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int {
            return pageFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return pageTitles[position]
        }
    }
}

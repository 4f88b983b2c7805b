/*
 * Lets the user narrow the card list by category and two tag values, then shows the matching cards
 * in a list. In onCreate, CardsDao fills the three spinners, and their listeners keep the chosen
 * values in categoryId, tag1 and tag2. showResults builds a fresh adapter and calls applyFilter.
 * applyFilter picks one of the filter modes, refills the Filtered_cards table with an SQL INSERT …
 * SELECT, and turns each row into a CardItem backed by a local file or a Firebase Storage
 * reference. Pressing the filter button runs the filter again, and a tapped card opens a details
 * screen whose returned action goes to CardPhotoSync.
 */
package business.card.holder.andreyam.ru

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.CardPhotoSync
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.card.list.CardItem
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.setupCardViewTransitionAnimations
import app.imageutil.setupExitTransitionAnimations
import app.imageutil.showToast
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.iconics.IconicsDrawable
import kotlinx.android.synthetic.main.activity_filter.*
import java.io.File

class FilterActivity : BaseActivity() {

    private lateinit var appContext: Context
    /**
     * Zero means "no category"; the category listener maps spinner position 0 (the default entry)
     * to it.
     */
    private var categoryId: Int = 0
    private lateinit var tag1: String
    private lateinit var tag2: String
    private var orMode: Boolean = false
    /**
     * Set by applyFilter and read by filterClick to choose between animating the old list away
     * first or rebuilding at once.
     */
    private var hasResults: Boolean = false
    /**
     * Copied from actDbName in onCreate; every CardsDao opened in this activity uses it.
     */
    private var dbName: String? = null
    /**
     * Replaced on each showResults call, so items from an earlier filter run never pile up in the
     * list.
     */
    private lateinit var fastAdapter: FastItemAdapter<CardItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        appContext = this
        setSupportActionBar(filterToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        filterToolbar.setBackgroundColor(appBarColor)
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (defaultPreferences.getBoolean("pref_dark_theme", false)) {
            filterTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.greyDark))
        } else {
            filterTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.greyLight))
        }
        dbName = actDbName
        val db = CardsDao(appContext, dbName)
        val spinnerArray = ArrayList<String>()
        spinnerArray.add(0, resources.getString(R.string.spinner_default))
        // The category sort order comes from preferences, with "2" as the fallback when nothing is
        // stored.
        val catSortOrder = PreferenceManager.getDefaultSharedPreferences(appContext).getString(resources.getString(R.string.pref_sort_categories_key), "2")
        spinnerArray.addAll(db.getCategoryList(catSortOrder!!))
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterCategorySpinner.adapter = spinnerArrayAdapter
        filterCategorySpinner.setSelection(0)
        filterCategorySpinner.onItemSelectedListener = categorySpinnerListener
        val tagOneItems = ArrayList<String>()
        tagOneItems.add(0, resources.getString(R.string.any_tag))
        tagOneItems.addAll(db.getTags("tag_1"))
        val tagOneAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, tagOneItems)
        tagOneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterTag1spinner.adapter = tagOneAdapter
        filterTag1spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                tag1 = adapterView.getItemAtPosition(i).toString()
            }
        }
        filterTag1spinner.setSelection(0)
        // The field is set by hand here because showResults below runs applyFilter before the
        // spinner listener is sure to have fired; reading an unset lateinit tag1 would throw.
        tag1 = resources.getString(R.string.any_tag)
        val tagTwoItems = ArrayList<String>()
        tagTwoItems.add(0, resources.getString(R.string.any_tag))
        tagTwoItems.addAll(db.getTags("tag_2"))
        val tagTwoAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, tagTwoItems)
        tagTwoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterTag2spinner.adapter = tagTwoAdapter
        filterTag2spinner.setSelection(0)
        filterTag2spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                tag2 = adapterView.getItemAtPosition(i).toString()
            }
        }
        // Same reason as tag1: applyFilter must find a value here on the first run.
        tag2 = resources.getString(R.string.any_tag)
        val searchIcon = IconicsDrawable(appContext, CommunityMaterial.Icon.cmd_filter)
        // -1 as an ARGB int is opaque white.
        searchIcon.color(-1)
        searchIcon.sizeDp(18)
        searchIcon.paddingDp(2)
        searchIcon.iconOffsetYDp(2)
        filterFab.setImageDrawable(searchIcon)
        val appearAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_appear_right)
        appearAnimation.duration = 600
        filterFab.startAnimation(appearAnimation)
        filterFab.show()
        filterRecyclerView.apply {
            layoutManager = LinearLayoutManager(filterRecyclerView.context)
        }
        // With every spinner on its default entry, this first run takes the no-filter path and
        // lists all cards.
        showResults()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow runs the same animated exit as the back key.
            android.R.id.home -> exitFilter()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * BACK is consumed for both key down and key up, but exitFilter runs only on ACTION_DOWN, so
     * one press leaves just once.
     */
    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        if (code == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                exitFilter()
            }
            return true
        }
        return super.onKeyDown(code, event)
    }

    /**
     * When the FAB is showing, it slides out first and the screen is left only when that animation
     * ends; otherwise the screen is left at once.
     */
    private fun exitFilter() {
        if (filterFab.visibility == View.VISIBLE) {
            val disappearAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_disappear_right)
            val modeList = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_animation_mode_key), "2")
            val timeout: Long = 400
            // Animation speed setting: "0" is fastest, "1" is half the default duration
            disappearAnimation.duration = (if (modeList == "0") timeout / 8 else if (modeList == "1") timeout / 2 else timeout)
            disappearAnimation.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    onBackPressed()
                    setupExitTransitionAnimations()
                }
            })
            filterFab.startAnimation(disappearAnimation)
        } else {
            onBackPressed()
            setupExitTransitionAnimations()
        }
    }

    /**
     * Declared as a property, so it is built with the instance and is ready when onCreate attaches
     * it.
     */
    private val categorySpinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }

        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
            val selectedCatName = adapterView.getItemAtPosition(i).toString()
            // Position 0 is the default spinner entry. Any other entry is turned from its name
            // into an id through a fresh CardsDao.
            categoryId = if (i == 0) 0 else CardsDao(appContext, dbName).getCategoryId(selectedCatName)
        }
    }

    /**
     * If results are on screen, the old list animates out and hideResults then rebuilds it. If
     * not, showResults reruns the filter at once. Either way the current spinner values are
     * applied.
     */
    fun filterClick(view: View) {
        if (hasResults) {
            hideResults()
        } else {
            showResults()
        }
    }

    /**
     * Returns the number of matching cards and adds one CardItem per match to fastAdapter, so
     * fastAdapter must already hold a fresh instance.
     */
    private fun applyFilter(): Int {
        val db = CardsDao(appContext, dbName)
        // The table is rebuilt first so that it holds only the rows of this run.
        db.recreateFilteredCards()
        val defaultValue: String = resources.getString(R.string.any_tag)
        // The AND/OR radio matters only when both tags are chosen.
        orMode = filterRadioOR.isChecked
        // In each branch the four tag tests cover disjoint cases, so exactly one assignment wins.
        // For example, category 3, tag1 "red" and tag2 left at the default give
        // FILTER_MODE_CATEGORY_AND_TAG1.
        var mode = 0
        if (categoryId != 0) {
            if (tag1 == defaultValue && tag2 == defaultValue) {
                mode = FILTER_MODE_CATEGORY_ONLY
            }
            val tag1Defined = tag1 != defaultValue
            if (tag1Defined && tag2 == defaultValue) {
                mode = FILTER_MODE_CATEGORY_AND_TAG1
            }
            if ((tag1 == defaultValue) && (tag2 != defaultValue)) {
                mode = FILTER_MODE_CATEGORY_AND_TAG2
            }
            val allTagsDefined = tag2 != defaultValue && tag1Defined
            if (allTagsDefined) {
                mode = if (orMode) FILTER_MODE_CATEGORY_AND_TAGS_OR else FILTER_MODE_CATEGORY_AND_TAGS_AND
            }
        } else {
            if (tag1 == defaultValue && tag2 == defaultValue) {
                mode = FILTER_MODE_NO_FILTER
            }
            val tag1Defined = tag1 != defaultValue
            if (tag1Defined && tag2 == defaultValue) {
                mode = FILTER_MODE_TAG1_ONLY
            }
            if (tag1 == defaultValue && tag2 != defaultValue) {
                mode = FILTER_MODE_TAG2_ONLY
            }
            val allTagsDefined = tag2 != defaultValue && tag1Defined
            if (allTagsDefined) {
                mode = if (orMode) FILTER_MODE_TAGS_OR else FILTER_MODE_TAGS_AND
            }
        }
        // Quotes inside tag values are doubled so they stay inside the SQL literal
        val tagOneCondition = "tag_1 = '${tag1.replace("'", "''")}'"
        val tagTwoCondition = "tag_2 = '${tag2.replace("'", "''")}'"
        var filterString = ""
        // Continuing that example, the string becomes "categories_id = 3 AND tag_1 = 'red'".
        // categoryId is an Int, so it is put in the text without quotes.
        when (mode) {
            FILTER_MODE_NO_FILTER -> filterString = ""
            FILTER_MODE_TAG1_ONLY -> {
                filterString = tagOneCondition
            }
            FILTER_MODE_TAG2_ONLY -> {
                filterString = tagTwoCondition
            }
            FILTER_MODE_TAGS_AND -> {
                filterString = "$tagOneCondition AND $tagTwoCondition"
            }
            FILTER_MODE_TAGS_OR -> {
                filterString = "$tagOneCondition OR $tagTwoCondition"
            }
            FILTER_MODE_CATEGORY_ONLY -> {
                filterString = "categories_id = $categoryId"
            }
            FILTER_MODE_CATEGORY_AND_TAG1 -> {
                filterString = "categories_id = $categoryId AND $tagOneCondition"
            }
            FILTER_MODE_CATEGORY_AND_TAG2 -> {
                filterString = "categories_id = $categoryId AND $tagTwoCondition"
            }
            FILTER_MODE_CATEGORY_AND_TAGS_AND -> {
                // The parentheses keep the category test over both tags. In SQL, AND binds tighter
                // than OR, so without them the OR form would match every row with that tag_2,
                // whatever its category.
                filterString = "categories_id = $categoryId AND ($tagOneCondition AND $tagTwoCondition)"
            }
            FILTER_MODE_CATEGORY_AND_TAGS_OR -> {
                filterString = "categories_id = $categoryId AND ($tagOneCondition OR $tagTwoCondition)"
            }
        }
        when {
            mode != FILTER_MODE_NO_FILTER -> {
                // SELECT * copies whole rows, so Filtered_cards has to match the column layout of
                // Table_Main.
                val request = "INSERT INTO Filtered_cards SELECT * FROM Table_Main WHERE $filterString; "
                db.execute(request)
            }
            else -> {
                // With no filter, every card is copied.
                val request = "INSERT INTO Filtered_cards SELECT * FROM Table_Main; "
                db.execute(request)
            }
        }
        val cardsFiltered = db.filteredCards
        if (cardsFiltered.size != 0) {
            hasResults = true
            val storageRef = FirebaseStorage.getInstance().reference
            val firebaseAuth = FirebaseAuth.getInstance()
            val authUser: FirebaseUser? = firebaseAuth.currentUser
            val userUid: String? = authUser?.getUid()
            // Local card images live under the app's external files directory. Its path may be
            // null, and it is then joined as the text "null".
            val picDir: File? = getExternalFilesDir(null)
            val picDirPath: String? = picDir?.path
            // Read from sharedPref, which this file does not declare. It decides whether a local
            // copy of the image is tried first.
            var offlineMode: Boolean = sharedPref.getBoolean("offlineMode", false)
            var i = 0
            val x = cardsFiltered.size
            while (i < x) {
                val cardId: String = cardsFiltered[i].id.toString()
                val cardName: String = cardsFiltered[i].name
                // The card's image id is used in both the remote and the local file names. Zero
                // marks a card that shows the bundled demo image.
                val cardImagePath: String = cardsFiltered[i].getCardId().toString()
                var currentItem: CardItem?
                if (cardsFiltered[i].getCardId() == 0) {
                    currentItem = CardItem()
                    // For a demo card the storage path carried onward is only this image id, not a
                    // remote path.
                    currentItem.withId(cardId).withName(cardName).withImageUrl(picDirPath + "/demo_card.jpg").withStoragePath(cardImagePath)
                    fastAdapter.add(currentItem)
                } else {
                    // For example, user "u1", group 2, card 15 and image id 7 give
                    // "u1/group_2/cid_15_fid_7.jpg"; the local copy uses the same name under
                    // picDirPath.
                    val picStoragePath = "$userUid/group_$actGroupId/cid_${cardId}_fid_$cardImagePath.jpg"

                    val picRef = storageRef.child(picStoragePath)
                    // In offline mode an existing local file is shown directly. A missing file
                    // falls back to the remote reference, as it does online.
                    if (offlineMode) {
                        val localPicPath = picDirPath + "/group_" + actGroupId + "/cid_" + cardId + "_fid_" + cardImagePath + ".jpg"
                        val file = File(localPicPath)
                        if (file.exists()) {
                            currentItem = CardItem()
                            currentItem.withId(cardId).withName(cardName).withImageUrl(localPicPath).withStoragePath(picStoragePath)
                            fastAdapter.add(currentItem)
                        } else {
                            currentItem = CardItem()
                            currentItem.withId(cardId).withName(cardName).withImageRef(picRef).withStoragePath(picStoragePath)
                            fastAdapter.add(currentItem)
                        }
                    } else {
                        currentItem = CardItem()
                        currentItem.withId(cardId).withName(cardName).withImageRef(picRef).withStoragePath(picStoragePath)
                        fastAdapter.add(currentItem)
                    }
                }
                i++
            }
        } else {
            hasResults = false
            showToast(resources.getString(R.string.filter_nothing))
            // Scroll flags of 0 pin the toolbar while nothing is listed, and the divider is hidden
            // to match.
            val layoutParams = filterToolbarLayout.layoutParams as AppBarLayout.LayoutParams
            layoutParams.scrollFlags = 0
            filterToolbarLayout.layoutParams = layoutParams
            hideDivider()
        }
        return cardsFiltered.size
    }

    /**
     * Each call starts from a new adapter and runs the query again. Taps pass the item's id and
     * its storage path to the details screen.
     */
    private fun showResults() {
        fastAdapter = FastItemAdapter<CardItem>()
        fastAdapter.withOnClickListener(object : OnClickListener<CardItem> {
            override fun onClick(v: View?, adapter: IAdapter<CardItem>, item: CardItem, position: Int): Boolean {
                openCardDetails(item.id, item.childName)
                // Returning false leaves the click unconsumed for any other FastAdapter handlers.
                return false
            }
        })
        val results = applyFilter()
        // Only two or more results turn on toolbar collapsing and show the divider. With exactly
        // one result the flags stay as they were set before.
        if (results > 1) {
            val layoutParams = filterToolbarLayout.layoutParams as AppBarLayout.LayoutParams
            layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            filterToolbarLayout.layoutParams = layoutParams
            showDivider()
        }
        filterRecyclerView.adapter = fastAdapter
        val appearAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_appear_down)
        val modeList = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_animation_mode_key), "2")
        val timeout: Long = 800
        // Animation speed setting: "0" is fastest, "1" is half the default duration
        appearAnimation.duration = (if (modeList == "0") timeout / 8 else if (modeList == "1") timeout / 2 else timeout)
        filterRecyclerView.startAnimation(appearAnimation)
        filterRecyclerView.visibility = View.VISIBLE
    }

    /**
     * The list slides down, then the result container slides up, and only then is the list
     * rebuilt. Each step starts from the previous step's end callback. hasResults is updated by
     * the new applyFilter run, not here.
     */
    private fun hideResults() {
        val disappearAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_slide_down_disappear)
        disappearAnimation.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                val goneAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_slide_up_gone)
                goneAnimation.setAnimationListener(object : AnimationEndListener() {
                    override fun onAnimationEnd(animation: Animation) {
                        showResults()
                    }
                })
                filterResultContainer.startAnimation(goneAnimation)
            }
        })
        filterRecyclerView.startAnimation(disappearAnimation)
    }

    private fun showDivider() {
        val disappearAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_slide_up_appear)
        disappearAnimation.duration = 500
        disappearAnimation.setAnimationListener(object : AnimationEndListener() {
            // The divider becomes visible only after its 500 ms slide-in ends.
            override fun onAnimationEnd(animation: Animation) {
                filterDivider.visibility = View.VISIBLE
            }
        })
        filterDivider.startAnimation(disappearAnimation)
    }

    private fun hideDivider() {
        val disappearAnimation = AnimationUtils.loadAnimation(appContext, R.anim.animation_divider_hide)
        disappearAnimation.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                // INVISIBLE rather than GONE, so the divider keeps its space in the layout.
                filterDivider.visibility = View.INVISIBLE
            }
        })
        filterDivider.startAnimation(disappearAnimation)
    }

    /**
     * The card's storage path travels under childNameKey. It is a full remote path, or only the
     * card id for the demo image.
     */
    private fun openCardDetails(id: String?, storagePath: String?) {
        val intent = Intent(appContext, CardDetailsActivity::class.java)
        intent.putExtra(AppConstants.cardIdKey, id)
        intent.putExtra(AppConstants.childNameKey, storagePath)
        // Request code 9 is sent, but onActivityResult does not check it.
        startActivityForResult(intent, 9)
        setupCardViewTransitionAnimations()
    }

    /**
     * The details screen returns "share", "remove" or "delete" for its card, carried out here as
     * on the main screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returned Intent is acted on, whatever the request or result code. A null Intent, as
        // from a plain back press, does nothing.
        if (data != null) {
            // A missing storage path becomes an empty string, so CardPhotoSync always gets a
            // non-null path.
            val cardHelper = CardPhotoSync(this, data.getStringExtra(AppConstants.cardIdKey), data.getStringExtra(AppConstants.childNameKey) ?: "")
            when (data.getStringExtra(AppConstants.selectedActionKey)) {
                "share" -> cardHelper.showCardOptions()
                "remove" -> cardHelper.onPickCard()
                "delete" -> cardHelper.onDeleteCard()
            }
        }
    }

    /**
     * The mode numbers are used only inside applyFilter, to pick the WHERE clause. They are not
     * saved or passed on.
     */
    companion object {

        private const val FILTER_MODE_NO_FILTER: Int = 0
        private const val FILTER_MODE_CATEGORY_ONLY: Int = 1
        private const val FILTER_MODE_CATEGORY_AND_TAG1: Int = 2
        private const val FILTER_MODE_CATEGORY_AND_TAG2: Int = 3
        private const val FILTER_MODE_CATEGORY_AND_TAGS_OR: Int = 4
        private const val FILTER_MODE_CATEGORY_AND_TAGS_AND: Int = 5
        private const val FILTER_MODE_TAG1_ONLY: Int = 6
        private const val FILTER_MODE_TAG2_ONLY: Int = 7
        private const val FILTER_MODE_TAGS_OR: Int = 8
        private const val FILTER_MODE_TAGS_AND: Int = 9
    }
}

/*
 * Runs the card search screen: a SearchView whose autocomplete suggestions come from one column of
 * the card table, chosen with a spinner, plus an animated list of recent searches with a button
 * that clears them. Choosing a suggestion or a recent row calls openCardDetails, which switches
 * actGroupId to the card's group and starts CardDetailsActivity for a result. When that result
 * arrives, a one-time SearchIndexTask reloads the recent list and suggestions, and any returned
 * action is passed to CardPhotoSync. Leaving by the back key or the arrow icon runs
 * finishWithResult, which restores the group when groupChanged is set. The listeners share
 * searchField, recentVisible, groupChanged and cardData.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager

import app.backup.CardPhotoSync
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.database.SearchDatabaseHelper
import app.cards.dao.SearchDao
import app.model.SearchResult as CardData
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.setupCardViewTransitionAnimations
import app.imageutil.setupExitTransitionAnimations
import app.cardholder.task.SearchIndexTask

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable

import java.util.Locale

class SearchActivity : BaseActivity() {

    /**
     * The text field inside the SearchView. It is assigned in onCreate before showRecentCards and
     * bindSuggestions use it, and it receives the suggestions adapter and the hint.
     */
    private lateinit var searchAutoComplete: SearchView.SearchAutoComplete
    /**
     * Rows last loaded by loadSuggestions for the chosen column. The first assignment happens when
     * bindSuggestions runs during onCreate, so nothing may read it earlier.
     */
    private lateinit var cardData: ArrayList<CardData>

    /**
     * Both animations are loaded in onCreate. fabShow has its duration fixed at 900 ms, while the
     * list animations follow the speed preference.
     */
    private lateinit var fabHide: Animation
    private lateinit var fabShow: Animation

    /**
     * Spinner position from 0 to 4, mapped to a table column in loadSuggestions. It starts at 0,
     * the name column.
     */
    private var searchField: Int = 0
    /**
     * Whether the recent list was last shown. recentClick toggles it, and the clear button resets
     * it to false.
     */
    private var recentVisible: Boolean = false
    /**
     * Toggled in openCardDetails each time a card's group differs from actGroupId. Example:
     * actGroupId 0, open a card in group 1, so this becomes true and actGroupId 1. Then open a
     * card in group 0, so this becomes false and actGroupId 0, and finishing leaves 0 untouched.
     */
    private var groupChanged: Boolean = false
    /**
     * Created on the first onActivityResult and never replaced afterwards. Its listener is
     * detached in onPause and onDestroy.
     */
    private var recentTask: SearchIndexTask? = null


    /**
     * Shared exit path for the arrow icon and the back key. It always reports RESULT_OK, then
     * plays the exit transition after finish().
     */
    private fun finishWithResult() {
        val fab = findViewById<FloatingActionButton>(R.id.searchFab)
        fab.hide()
        if (groupChanged) {
            // Flips actGroupId between two values when leaving after a group switch: 0 becomes
            // 1, and any other value becomes 0.
            val change = if (actGroupId == 0) 1 else 0
            actGroupId = change
        }
        setResult(RESULT_OK)
        finish()
        setupExitTransitionAnimations()
    }

    /**
     * The list stays visible while it slides out and is set INVISIBLE only in onAnimationEnd. The
     * FAB jumps out at the same time. With the preference unset, the default "2" falls to the else
     * branch, giving 600 ms.
     */
    private fun hideRecentList() {

        var duration: Long = 0
        val anim = AnimationUtils.loadAnimation(this, R.anim.out_bottom_to_centre)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val sp = prefs.getString(getString(R.string.animation_speed), "2")

        // Speed setting: "0" fast, "1" medium, anything else slow
        when (sp) {
            "0" -> duration = 100

            "1" -> duration = 300

            else -> duration = 600
        }
        anim.duration = duration
        anim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {

                val lv = findViewById<ListView>(R.id.recentSearchList)
                lv.visibility = View.INVISIBLE

            }
        })

        findViewById<FloatingActionButton>(R.id.searchFab).startAnimation(fabHide)
        findViewById<ListView>(R.id.recentSearchList).startAnimation(anim)


    }

    /**
     * Mirror of hideRecentList with each duration doubled: 200, 400 or 800 ms, so the unset
     * default gives 800 ms. The list becomes VISIBLE and the FAB is shown only after the slide
     * ends.
     */
    private fun showRecentList() {
        var duration: Long = 0
        val anim = AnimationUtils.loadAnimation(this, R.anim.in_centre_to_bottom)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val sp = prefs.getString(getString(R.string.animation_speed), "2")

        // Speed setting: "0" fast, "1" medium, anything else slow
        when (sp) {
            "0" -> duration = 200

            "1" -> duration = 400

            else -> duration = 800
        }
        anim.duration = duration
        anim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {

                val lv = findViewById<ListView>(R.id.recentSearchList)
                lv.visibility = View.VISIBLE

                findViewById<FloatingActionButton>(R.id.searchFab).show()

            }
        })

        findViewById<ListView>(R.id.recentSearchList).startAnimation(anim)
        findViewById<FloatingActionButton>(R.id.searchFab).startAnimation(fabShow)

    }

    /**
     * Runs for every returned result, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Because recentTask is never cleared, only the first result starts the task. Later
        // results skip straight to the action handling below.
        if (recentTask == null) {
            recentTask = SearchIndexTask(this)
            recentTask!!.setOnSearchFinishedListener(object : SearchIndexTask.SearchFinishedListener {
                // Reloads recent searches from the database and rebuilds both the recent list and
                // the suggestion adapter, so changes made in the details screen show up here.
                override fun onTaskFinished() {
                    val searchDbActions = SearchDao(this@SearchActivity)
                    val recentCards = searchDbActions.recentSearches

                    showRecentCards(recentCards)
                    bindSuggestions(recentCards)
                }

            })
            recentTask!!.execute(SearchDatabaseHelper(this))
        }

        // A null intent means no action. When data is present, the child name extra must exist,
        // because the !! throws otherwise.
        if (data != null) {
            val listItemPosition = data.getStringExtra(AppConstants.selectedActionKey)
            val cardId = data.getStringExtra(AppConstants.cardIdKey)
            val parentName = data.getStringExtra(AppConstants.childNameKey)!!
            val cardHelper = CardPhotoSync(this@SearchActivity, cardId, parentName)
            // Any other action string, or a missing one, matches no branch and does nothing.
            when (listItemPosition) {
                "share" -> cardHelper.showCardOptions()
                "remove" -> cardHelper.onPickCard()
                "delete" -> cardHelper.onDeleteCard()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val isDarkTheme = prefs.getBoolean("pref_dark_theme", false)
        // The theme is applied before setContentView so the layout inflates with the dark or light
        // style.
        setTheme(if (isDarkTheme) R.style.AppSearchDark else R.style.AppSearchLight)

        setContentView(R.layout.activity_search_main)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // The searchable configuration registered for this component lets submitted queries arrive
        // as ACTION_SEARCH intents, which onNewIntent handles.
        findViewById<SearchView>(R.id.searchView).setSearchableInfo(
            searchManager
                .getSearchableInfo(componentName)
        )

        // Keeps the field expanded instead of collapsed to an icon.
        findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)

        // The AutoComplete view from appcompat's SearchView layout; the suggestion adapter and
        // hints are set on it.
        searchAutoComplete =
            findViewById<SearchView>(R.id.searchView)
                .findViewById(androidx.appcompat.R.id.search_src_text)

        // The magnifier icon is replaced by a left arrow that acts as the screen's back button.
        val searchButton = findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_mag_icon)

        var icon = IconicsDrawable(
            this, CommunityMaterial.Icon.cmd_arrow_left
        )
        icon!!.color(CardUtils.getToolbarColor(this))
        icon.sizeDp(18)
        searchButton.setImageDrawable(icon)
        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishWithResult()
            }
        })

        //animation for FloatingActionButton
        fabHide = AnimationUtils.loadAnimation(this, R.anim.fab_jump_to_right)
        fabShow = AnimationUtils.loadAnimation(this, R.anim.fab_jump_from_right)
        fabShow.duration = 900

        // The list starts hidden, which matches recentVisible starting false.
        val lv = findViewById<ListView>(R.id.recentSearchList)
        lv.visibility = View.INVISIBLE

        val color = CardUtils.getPrimaryTextColor(this)
        icon = IconicsDrawable(
            this, CommunityMaterial.Icon2.cmd_history
        )
        val recentBtn = findViewById<AppCompatImageView>(R.id.imgBtnRecent)
        icon!!.color(color)
        icon.sizeDp(24)
        icon.paddingDp(0)
        recentBtn.setImageDrawable(icon)

        // Recent rows are loaded before the spinner exists. bindSuggestions loads suggestions with
        // searchField still 0, the name column.
        val searchDbActions = SearchDao(this)
        val recentCards = searchDbActions.recentSearches

        showRecentCards(recentCards)
        bindSuggestions(recentCards)

        // Create the spinner
        val spinnerList = ArrayList<CharSequence>()
        val searchFields = resources.getStringArray(R.array.search_fields_array)
        spinnerList.addAll(searchFields)
        val arrayAdapter = ArrayAdapter(this, R.layout.mycustom_spinner, spinnerList)
        arrayAdapter.setDropDownViewResource(R.layout.mycustom_spinner_dropdown)
        val spinner = findViewById<AppCompatSpinner>(R.id.spinnerSearchField)
        spinner.adapter = arrayAdapter
        findViewById<AppCompatSpinner>(R.id.spinnerSearchField).setSelection(0) //imposta il primo elemento del dropdown
        findViewById<AppCompatSpinner>(R.id.spinnerSearchField).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Position 3 is the address column in loadSuggestions and gets the longer hint.
                // Every selection replaces the suggestion adapter with rows from the new column.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    searchField = position
                    if (position == 3)
                        searchAutoComplete.setHint(R.string.input_hint_long)
                    else
                        searchAutoComplete.setHint(R.string.input_hint)

                    loadSuggestions(searchField)

                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        findViewById<SearchView>(R.id.searchView).visibility = View.VISIBLE


    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listener stops onTaskFinished from touching this activity's views after
        // destruction. Any exception thrown while detaching is only printed.
        if (recentTask != null) {
            try {
                recentTask!!.setOnSearchFinishedListener(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Back is consumed on both down and up, so the default back handling never runs.
     * finishWithResult fires only on ACTION_DOWN, once per press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN)
                finishWithResult()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest search intent.
        setIntent(intent)
        handleSearchIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Only the listener is removed; recentTask stays non-null, so onActivityResult will not
        // start another task.
        if (recentTask != null && recentTask!!.listener != null) {
            recentTask!!.setOnSearchFinishedListener(null)
        }
    }

    /**
     * Chooses the animation from the state before toggling: visible hides, hidden shows.
     */
    fun recentClick(v: View) {
        if (recentVisible) {
            hideRecentList()
        } else {
            showRecentList()
        }
        recentVisible = !recentVisible
    }

    /**
     * Index to column: 0 name, 1 organization, 2 office_position, 3 address, 4 note. Any other
     * value leaves cardData as it was. A new adapter is built on each call, so filtering restarts
     * from the full column.
     */
    private fun loadSuggestions(field: Int) {

        val searchDbActions = SearchDao(this)

        when (field) {
            0 -> cardData = searchDbActions.queryMainTableColumn("name")
            1 -> cardData = searchDbActions.queryMainTableColumn("organization")
            2 -> cardData = searchDbActions.queryMainTableColumn("office_position")
            3 -> cardData = searchDbActions.queryMainTableColumn("address")
            4 -> cardData = searchDbActions.queryMainTableColumn("note")
        }
        val suggestionsAdapter = SuggestionsAdapter(this@SearchActivity, R.layout.suggestion_row, cardData)
        searchAutoComplete.setAdapter(suggestionsAdapter)

    }

    /**
     * recentCards is the same list that bindSuggestions appends to. Row i of the adapter is built
     * from recentCards[i], which keeps click positions aligned.
     */
    private fun showRecentCards(recentCards: ArrayList<CardData>) {
        val data = ArrayList<Map<String, String>>(recentCards.size)
        val it: Iterator<*> = recentCards.iterator()
        while (it.hasNext()) {
            val recentCard = it.next() as CardData
            val recentValue = recentCard.value
            // Each row map has the single key "name", bound to txtItemName through from/to below.
            val datum = HashMap<String, String>(1)
            datum["name"] = recentValue
            data.add(datum)
        }
        val from = arrayOf("name")
        val to = intArrayOf(R.id.txtItemName)

        val recentAdapter = SimpleAdapter(
            this@SearchActivity, data, R.layout.recentlist, from,
            to
        )

        findViewById<ListView>(R.id.recentSearchList).adapter = recentAdapter

        // One animation is shared by all row clicks. Each click replaces its end listener, and the
        // listener removes itself after opening the card, so one click opens exactly one card.
        val btnAnim = AnimationUtils.loadAnimation(this, R.anim.in_top_to_centre)

        findViewById<ListView>(R.id.recentSearchList).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    btnAnim.setAnimationListener(object : AnimationEndListener() {
                        override fun onAnimationEnd(animation: Animation) {
                            val groupId = recentCards[position].groupId
                            val dbID = recentCards[position].cardId
                            openCardDetails(dbID.toString(), groupId)
                            btnAnim.setAnimationListener(null)
                        }
                    })

                    findViewById<FloatingActionButton>(R.id.searchFab).startAnimation(btnAnim)
                }
            }

        // The recent button is shown only when there is at least one recent search.
        if (recentCards.size != 0) {
            val btnRecent = findViewById<FrameLayout>(R.id.btnRecent)
            btnRecent.visibility = View.VISIBLE
        } else {
            val btnRecent = findViewById<FrameLayout>(R.id.btnRecent)
            btnRecent.visibility = View.GONE
        }

        // The FAB becomes the clear-all button. It stays hidden until showRecentList reveals it.
        val btnClearAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val fab = findViewById<FloatingActionButton>(R.id.searchFab)
        val floatIcon = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_notification_clear_all)
        floatIcon!!.colorRes(R.color.white)

        floatIcon.sizeDp(16)
        floatIcon.paddingDp(0)
        fab.setImageDrawable(floatIcon)
        findViewById<FloatingActionButton>(R.id.searchFab).hide()
        findViewById<FloatingActionButton>(R.id.searchFab).setOnClickListener(object : View.OnClickListener {
            // The list is hidden at once while the fade plays. The rows are deleted from the
            // database, but the recentCards list in memory keeps its items.
            override fun onClick(v: View?) {
                findViewById<ListView>(R.id.recentSearchList).startAnimation(btnClearAnim)
                findViewById<ListView>(R.id.recentSearchList).visibility = View.INVISIBLE
                recentVisible = false

                findViewById<FrameLayout>(R.id.btnRecent).visibility = View.GONE
                val searchDbActions = SearchDao(this@SearchActivity)
                searchDbActions.clearRecentSearches()
            }
        })

        // After the fade ends, the FAB jumps out with fabHide.
        btnClearAnim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                findViewById<FloatingActionButton>(R.id.searchFab).startAnimation(fabHide)
            }
        })
    }

    /**
     * Loads suggestions for the current spinner field, then installs the pick handler. The details
     * screen opens first, and the recent search is recorded afterwards.
     */
    private fun bindSuggestions(recentCards: ArrayList<CardData>) {
        loadSuggestions(searchField)
        searchAutoComplete.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>?, v: View?, i: Int, pos: Long) {
                    // The item is taken from the adapter, which holds the filtered rows, so i is
                    // not an index into cardData.
                    val searchObj = adapterView!!.getItemAtPosition(i) as CardData
                    val value = searchObj.value
                    val groupId = searchObj.groupId
                    val dbID = searchObj.cardId.toString()

                    openCardDetails(dbID, groupId)

                    // The duplicate check compares only value, against the list passed in at
                    // binding time, and each insert made here is added to that list.
                    val recentList = recentCards
                    var need = true
                    val it: Iterator<*> = recentList.iterator()
                    while (it.hasNext()) {
                        val r = it.next() as CardData
                        val name = r.value
                        if (name == value) {
                            need = false
                            break
                        }
                    }
                    if (need) {
                        // The row stores the card id, the matched text and the group, the same
                        // three values that later reopen the card from the recent list.
                        val `val` = ContentValues()
                        `val`.put("main_table_id", dbID)
                        `val`.put("field_value", value)
                        `val`.put("group_id", groupId)

                        val searchDbActions = SearchDao(this@SearchActivity)
                        searchDbActions.insertRecentSearch(`val`)
                        // Adding to recentCards makes a second pick of the same value in this
                        // session fail the check above. The recent ListView is not rebuilt here.
                        recentCards.add(searchObj)
                    }
                }
            }
    }

    /**
     * Card id "1" gets AppConstants.zeroString as the child name; every other id gets an empty
     * string. Request code 9001 is passed, but onActivityResult does not check it.
     */
    private fun openCardDetails(dbID: String, groupId: Int) {
        // Records a group switch so finishWithResult can restore actGroupId when the search screen
        // closes. The card's group stays active meanwhile, so its share, move and delete use it.
        if (!(actGroupId == groupId)) {
            groupChanged = !groupChanged
            actGroupId = groupId
        }

        // Open up a new Card Details activity.
        val parentName: String
        val cardDetails = Intent(this@SearchActivity, CardDetailsActivity::class.java)

        parentName = if (dbID == "1") {
            AppConstants.zeroString
        } else {
            ""
        }

        cardDetails.putExtra(AppConstants.cardIdKey, dbID)
        cardDetails.putExtra(AppConstants.childNameKey, parentName)
        startActivityForResult(cardDetails, 9001)
        setupCardViewTransitionAnimations()
    }

    /**
     * Handles search intent
     *
     * @param intent Intent which contains search query
     */
    private fun handleSearchIntent(intent: Intent) {
        // Only ACTION_SEARCH intents are handled. Passing false shows the query in the field
        // without submitting it again.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        }
    }


    /**
     * ArrayAdapter uses the passed list as its own backing list, so clear() and add() during
     * filtering change data, which is cardData itself. allItems keeps an untouched copy, so each
     * new filter searches the whole column.
     */
    private inner class SuggestionsAdapter(
        private val context: Context,
        private val layoutResId: Int,
        private val data: ArrayList<CardData>
    ) : ArrayAdapter<CardData>(context, layoutResId, data) {
        private val allItems = ArrayList<CardData>()
        /**
         * Scratch list that is refilled by every performFiltering call.
         */
        private val filteredItems = ArrayList<CardData>()

        private val filter = object : Filter() {

            // Picking a suggestion writes its value text into the search field.
            override fun convertResultToString(resultValue: Any): CharSequence {
                return (resultValue as CardData).value
            }

            // Case-insensitive substring match using the default locale. Example: typing "st"
            // keeps "Main Street" and "STAR" but drops "Park".
            override fun performFiltering(sequence: CharSequence?): Filter.FilterResults {
                var filterResults: Filter.FilterResults? = null
                if (sequence != null) {
                    filteredItems.clear()
                    val iterator = allItems.iterator()
                    while (iterator.hasNext()) {
                        val buyItem = iterator.next()
                        if (buyItem.value.toLowerCase(Locale.getDefault()).contains(sequence.toString().toLowerCase(Locale.getDefault()))) {
                            filteredItems.add(buyItem)
                        }
                    }

                    filterResults = Filter.FilterResults()
                    // A copy is returned, for publishResults reads it while the next
                    // performFiltering clears it.
                    filterResults.values = ArrayList(filteredItems)
                    filterResults.count = filteredItems.size
                } else {
                    // A null sequence yields empty results with count 0, which publishResults
                    // ignores.
                    filterResults = Filter.FilterResults()
                }
                return filterResults

            }

            override fun publishResults(sq: CharSequence?, sr: Filter.FilterResults) {
                // The list is replaced only when the sequence is non-null and at least one row
                // matched. With zero matches, the previous rows stay on screen.
                if (sq != null) {
                    val results = sr.values as ArrayList<CardData>
                    if (sr.count > 0) {
                        clear()
                        val iterator = results.iterator()
                        while (iterator.hasNext()) {
                            add(iterator.next())
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        init {

            // Runs after allItems is initialized, copying every row once, when the adapter is
            // built.
            for (i in 0 until data.size) {
                allItems.add(data[i])
            }

        }

        override fun getFilter(): Filter {
            return filter
        }

        /**
         * View holder pattern: a row is inflated only when no recycled view is given, and its
         * TextView is cached in the tag. Text comes from data[position], the backing list after
         * filtering.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view: View
            val holder: CardHolder

            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResId, parent, false)
                holder = CardHolder()
                holder.textView = view.findViewById(R.id.txtItem)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as CardHolder
            }

            val cardData = data[position]

            holder.textView!!.text = cardData.value
            holder.setItemId(cardData.cardId)

            return view
        }

        /**
         * Holds the cached TextView for one row view.
         */
        internal inner class CardHolder {
            var textView: TextView? = null

            // The id is passed in but not kept
            fun setItemId(id: Long) {}
        }
    }

}

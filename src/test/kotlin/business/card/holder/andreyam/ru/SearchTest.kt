/*
 * Tests the search screen and holds two helpers the other tests share. insertTestCard writes a
 * card straight into a database, and chooseInDetails runs a details screen and passes its result
 * back to the caller. openSearch builds the search index synchronously before opening
 * SearchActivity. type picks a search field and types text, then idles the suggestion filter's
 * thread and the main looper, so shown can read suggestions from the adapter. The tests check that
 * suggestions are case-insensitive across both groups, that opening a result switches group and
 * records a recent search, and that the recent list clears.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SearchView
import app.cardholder.task.SearchIndexTask
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.cards.dao.SearchDao
import app.database.SearchDatabaseHelper
import app.model.SearchCard
import app.model.SearchResult
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

/** Stores a card as AddCardActivity does: fields by column, encoded columns through CardUtils. */
fun insertTestCard(db: String, name: String, org: String = "", pos: String = "", address: String = "", note: String = "",
                   category: Int = 1, tag1: String = "", tag2: String = ""): Long {
    // Parameters map onto other columns: category goes to groupId, tag1 to organization, tag2 to
    // officePosition, org, pos and address to mobile, website and tag through encryptField, and
    // note to title.
    val card = SearchCard()
    card.name = name
    card.groupId = category
    card.organization = tag1
    card.officePosition = tag2
    // Every test card gets card id 1.
    card.cardId = 1
    card.mobile = CardUtils.encryptField(org)
    card.website = CardUtils.encryptField(pos)
    card.tag = CardUtils.encryptField(address)
    card.title = note
    return CardsDao(RuntimeEnvironment.getApplication(), db).insertCard(card)
}

/** Runs the main looper; [time] lets animations and delayed posts end. */
fun settle(time: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time))

/** Opens the details screen [caller] started, taps [button] once the FAB is up, hands the result back; returns the dialog it opens. */
fun chooseInDetails(caller: Activity, opened: Intent, button: Int): MaterialDialog {
    val details = Robolectric.buildActivity(CardDetailsActivity::class.java, opened).setup().get()
    // Lets the details screen's entry and its FAB finish appearing before the button is tapped.
    settle(1000)
    details.findViewById<View>(button).performClick()
    settle(1000)
    shadowOf(caller).receiveResult(opened, shadowOf(details).resultCode, shadowOf(details).resultIntent)
    settle()
    // Takes the dialog the caller opened when it handled the result; the cast throws if that
    // dialog is not a MaterialDialog.
    return ShadowDialog.getLatestDialog() as MaterialDialog
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openSearch(): SearchActivity {
        // AsyncTasks now run inline on the calling thread, so the index is complete before settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The main screen builds the index before it offers the search.
        SearchIndexTask(Robolectric.buildActivity(Activity::class.java).get()).execute(SearchDatabaseHelper(app))
        settle()
        return Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    private fun type(act: SearchActivity, field: Int, text: String): AutoCompleteTextView {
        act.findViewById<AppCompatSpinner>(R.id.spinnerSearchField).setSelection(field)
        settle()
        val input = act.findViewById<SearchView>(R.id.searchView).findViewById<AutoCompleteTextView>(androidx.appcompat.R.id.search_src_text)
        input.requestFocus()
        return enter(input, text)
    }

    /** Types [text], then lets the suggestion filter's thread and the main looper finish. */
    private fun enter(input: AutoCompleteTextView, text: String): AutoCompleteTextView {
        input.setText(text)
        // Idles every other live looper, which includes the suggestion filter's thread, before the
        // main looper publishes its result.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        settle()
        return input
    }

    /**
     * Reads the adapter instead of the popup rows, so it works even though the popup window never
     * shows.
     */
    private fun shown(input: AutoCompleteTextView) = (0 until input.adapter.count).map { (input.adapter.getItem(it) as SearchResult).value }

    @Test
    fun searchOpensCardOfOtherGroupRecordsRecentAndDeletesThere() {
        for (db in listOf(AppConstants.workDbName, AppConstants.personalDbName)) insertTestCard(db, "Demo")
        val ann = insertTestCard(AppConstants.workDbName, "Ann", org = "Acme")
        val bob = insertTestCard(AppConstants.personalDbName, "Bob", org = "Acme Bank")
        val act = openSearch()
        // The search screen starts in group 1, the personal group.
        assertEquals(1, act.actGroupId)

        // Field 1 searches the org value: "bank" matches only Acme Bank, in lowercase.
        val input = type(act, 1, "bank")
        assertEquals(listOf("Acme Bank"), shown(input))
        enter(input, "acm")
        // "acm" matches both groups' values, listed in sorted order.
        assertEquals(listOf("Acme", "Acme Bank"), shown(input))
        input.showDropDown(); settle() // the host's window is never visible, so the popup is opened by hand
        // The popup is a private field reached by reflection, since only its list view can send an
        // item click.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(input) as ListPopupWindow
        val rows = popup.listView!!
        // Row 0 is Acme, Ann's work card, so opening it switches the screen to group 0 and records
        // Acme as a recent search.
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        settle()

        val opened = shadowOf(act).nextStartedActivity
        assertEquals(ann.toString(), opened.getStringExtra(AppConstants.cardIdKey))
        assertEquals(0, act.actGroupId)
        assertEquals(listOf("Acme"), SearchDao(app).recentSearches.map { it.value })

        chooseInDetails(act, opened, R.id.btnDelete).getActionButton(WhichButton.POSITIVE).performClick()
        settle()
        // The delete reaches only the work database; Bob in the personal one stays.
        assertNull(CardsDao(app, AppConstants.workDbName).getCard(ann.toString()))
        assertEquals("Bob", CardsDao(app, AppConstants.personalDbName).getCard(bob.toString())!!.name)

        val recent = act.findViewById<ListView>(R.id.recentSearchList)
        act.findViewById<View>(R.id.btnRecent).performClick()
        // Two seconds lets the recent list's show animation end before its visibility and rows are
        // read.
        settle(2000)
        assertEquals(View.VISIBLE, recent.visibility)
        assertEquals("Acme", recent.getChildAt(0).findViewById<TextView>(R.id.txtItemName).text)
        act.findViewById<View>(R.id.searchFab).performClick()
        settle(2000)
        // The search FAB clears the recent searches and then hides the recent button.
        assertEquals(0, SearchDao(app).recentSearches.size)
        assertEquals(View.GONE, act.findViewById<View>(R.id.btnRecent).visibility)

        act.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // Back returns RESULT_OK and puts the group back to 1, the one the screen opened with.
        assertEquals(1, act.actGroupId)
    }

    @Test
    fun suggestionsComeFromTheChosenFieldOfBothGroupsIgnoringCase() {
        insertTestCard(AppConstants.workDbName, "Rex", org = "Exon", pos = "Expert", address = "Essex", note = "Xmas")
        insertTestCard(AppConstants.personalDbName, "Max", org = "Lynx", pos = "Boxer", address = "Oxford", note = "Taxi")
        val act = openSearch()
        val expected = listOf(listOf("Max", "Rex"), listOf("Exon", "Lynx"), listOf("Boxer", "Expert"),
            listOf("Essex", "Oxford"), listOf("Taxi", "Xmas"))
        // An uppercase "X" matches the lowercase x in every value: for each field 0 to 4 (name,
        // org, pos, address, note) it lists the two groups' values sorted.
        for (field in 0..4) assertEquals(expected[field], shown(type(act, field, "X")))
    }
}

/*
 * Drives the filter screen through Robolectric. openFilter seeds categories and tagged cards in
 * the personal database, plus one card in the work database, then builds FilterActivity. filter
 * sets the three spinners and the AND/OR radio button, taps the FAB and reads back the names of
 * the rows on screen. Every step runs the main looper first, so the list is rebuilt before it is
 * read. The tests check which cards each combination keeps, that an empty result shows a toast,
 * and that a filtered card opened in details can be moved to the work database.
 */
package business.card.holder.andreyam.ru

import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val personal = AppConstants.personalDbName

    /** Personal group (the default one): categories Main (1) and Friends (2); one card of the work group. */
    private fun openFilter(): FilterActivity {
        CardsDao(app, personal).insertCategory("Main")
        CardsDao(app, personal).insertCategory("Friends")
        // The work database gets a category and a card of its own: Wes must never show in a
        // personal filter result, and later he is the card the moved one lands after.
        CardsDao(app, AppConstants.workDbName).insertCategory("Office")
        insertTestCard(personal, "Ann", category = 1, tag1 = "vip", tag2 = "golf")
        insertTestCard(personal, "Bob", category = 2, tag1 = "vip")
        insertTestCard(personal, "Cid", category = 2, tag2 = "golf")
        insertTestCard(personal, "Dan", category = 2, tag1 = "new", tag2 = "chess")
        insertTestCard(AppConstants.workDbName, "Wes", category = 1, tag1 = "vip", tag2 = "golf")
        val act = Robolectric.buildActivity(FilterActivity::class.java).setup().get()
        // Lets the activity's first load and its animations end before any spinner is touched.
        settle(1000)
        return act
    }

    /** Spinner positions: category (0 any, 1 Main, 2 Friends), tag 1 (0 any, 1 new, 2 vip), tag 2 (0 any, 1 chess, 2 golf). */
    private fun filter(act: FilterActivity, category: Int, tag1: Int, tag2: Int, or: Boolean = false): List<String> {
        act.findViewById<Spinner>(R.id.filterCategorySpinner).setSelection(category)
        act.findViewById<Spinner>(R.id.filterTag1spinner).setSelection(tag1)
        act.findViewById<Spinner>(R.id.filterTag2spinner).setSelection(tag2)
        // The mode is set on every call, so a call without or = true goes back to AND even after
        // an OR call.
        act.findViewById<RadioButton>(if (or) R.id.filterRadioOR else R.id.filterRadioAND).isChecked = true
        settle()
        act.findViewById<View>(R.id.filterFab).performClick()
        settle(3000)
        val list = act.findViewById<RecyclerView>(R.id.filterRecyclerView)
        // Reads the attached child rows rather than the adapter, so the list is what is laid out
        // on screen, in display order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_card_name).text.toString() }
    }

    @Test
    fun filteredCardOpensDetailsAndMovesToOtherGroup() {
        val act = openFilter()
        // All three spinners at 0 ("any") keep all four personal cards and never Wes, who is in
        // the work database.
        assertEquals(listOf("Ann", "Bob", "Cid", "Dan"), filter(act, 0, 0, 0))
        // Category 2 (Friends) with tag 1 at 2 (vip): Ann has vip but is in Main, and Cid and Dan
        // lack vip, so only Bob is left.
        assertEquals(listOf("Bob"), filter(act, 2, 2, 0))

        act.findViewById<RecyclerView>(R.id.filterRecyclerView).getChildAt(0).performClick()
        val opened = shadowOf(act).nextStartedActivity
        // chooseInDetails opens Bob's details, presses Move and returns the dialog; its list's
        // first row is the target picked below.
        val categories = chooseInDetails(act, opened, R.id.btnMove).view.findViewById<RecyclerView>(com.afollestad.materialdialogs.R.id.md_recyclerview_content)
        categories.getChildAt(0).performClick()
        settle(1000)

        // The card id comes from the intent that opened the details, so the check covers the very
        // card that was moved.
        assertNull(CardsDao(app, personal).getCard(opened.getStringExtra(AppConstants.cardIdKey)!!))
        // The moved card is added after the card already in the work database.
        assertEquals(listOf("Wes", "Bob"), CardsDao(app, AppConstants.workDbName).allCards.map { it.name })
    }

    @Test
    fun tagsCombineWithCategoryByAndOrAndNoMatchSaysSo() {
        val act = openFilter()
        assertEquals(listOf("Ann", "Bob"), filter(act, 0, 2, 0))
        assertEquals(listOf("Ann", "Cid"), filter(act, 0, 0, 2))
        // Both tags under the default AND: only Ann has vip and golf.
        assertEquals(listOf("Ann"), filter(act, 0, 2, 2))
        // OR joins the two tags: vip or golf gives Ann, Bob and Cid, and Dan (new, chess) stays
        // out.
        assertEquals(listOf("Ann", "Bob", "Cid"), filter(act, 0, 2, 2, or = true))
        // The category still applies under OR: Friends keeps Bob and Cid and drops Ann, who is in
        // Main.
        assertEquals(listOf("Bob", "Cid"), filter(act, 2, 2, 2, or = true))
        // No toast so far, because every earlier filter found at least one card.
        assertNull(ShadowToast.getTextOfLatestToast())
        // Friends with vip and chess: no card has both tags, so the list is empty and the
        // filter_nothing toast appears.
        assertEquals(emptyList<String>(), filter(act, 2, 2, 1))
        assertEquals(app.getString(R.string.filter_nothing), ShadowToast.getTextOfLatestToast())
    }
}

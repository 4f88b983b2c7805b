/*
 * Exercises the data layer directly against Robolectric's SQLite. It covers seeding categories and
 * social networks into both group databases, the card insert and read round trip with field
 * encryption, and rebuilding the search index plus recording recent searches. Tasks run with
 * execute().get(), which waits for the background work. The main looper is then idled, so the
 * completion callback posted there also runs.
 */
package app.cards.dao

import android.app.Activity
import android.content.ContentValues
import android.os.Looper
import app.cardholder.task.CategoryInsertTask
import app.cardholder.task.SearchIndexTask
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.database.CardDatabaseHelper
import app.database.SearchDatabaseHelper
import app.model.SearchCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun categoryInsertTaskSeedsBothDatabases() {
        val work = CardDatabaseHelper(app, AppConstants.workDbName, 5)
        val personal = CardDatabaseHelper(app, AppConstants.personalDbName, 5)
        var finished = false
        val task = CategoryInsertTask()
        // The listener is set before execute, since it is notified only when the task finishes.
        task.listener = object : CategoryInsertTask.TaskFinishedListener {
            override fun onTaskFinished() { finished = true }
        }
        task.execute(work, personal, arrayOf("W1", "W2", "W3", "W4"), arrayOf("P1", "P2", "P3", "P4")).get()
        // get() returns once the background work is done, but finished becomes true only after the
        // looper runs the posted completion.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(finished)
        for (name in listOf(AppConstants.workDbName, AppConstants.personalDbName)) {
            val dao = CardsDao(app, name)
            assertEquals(4, dao.getCategoryList("1").size)
            assertEquals(6, dao.socialNetworks.size)
        }
        assertEquals(6, CardsDao(work).socialNetworks.size)  // a DAO given the helper reads its database
        // The categories keep their order and read back exactly as given.
        assertEquals(listOf("P1", "P2", "P3", "P4"), CardsDao(app, AppConstants.personalDbName).getCategoryList("1"))
    }

    @Test
    fun insertedCardReadsBackAndIsCounted() {
        val dao = CardsDao(app, AppConstants.workDbName)
        val card = SearchCard()
        card.name = "Alice"
        card.groupId = 1
        card.cardId = 7
        // A value stored through encryptField reads back with decryptField, as the assertion on
        // mobile checks.
        card.mobile = CardUtils.encryptField("Acme")
        val id = dao.insertCard(card)
        val read = dao.getCard(id.toString())!!
        assertEquals("Alice", read.name)
        assertEquals(7, read.cardId)
        assertEquals("Acme", CardUtils.decryptField(read.mobile))
        // Each test starts with a fresh database, so the single insert gives a count of 1.
        assertEquals(1, dao.countCards())
        assertTrue(dao.hasCardNamed("Alice"))
        // Nulls passed for both extra emails read back as empty strings, not null.
        dao.insertExtraEmails(id, null, null)
        assertEquals(listOf("", ""), listOf(dao.getPersonalEmail(id.toString()), dao.getOtherEmail(id.toString())))
    }

    @Test
    fun searchIndexIsRebuiltAndRecentSearchesRecordedAndCleared() {
        val card = SearchCard()
        card.name = "Bob"
        card.mobile = CardUtils.encryptField("Globex")
        val id = CardsDao(app, AppConstants.personalDbName).insertCard(card)
        // The activity is only constructed, not set up, because the task needs just an Activity
        // instance.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        SearchIndexTask(activity).execute(SearchDatabaseHelper(app)).get()
        shadowOf(Looper.getMainLooper()).idle()

        val search = SearchDao(app)
        val orgs = search.queryMainTableColumn("organization")
        assertEquals(listOf("Globex"), orgs.map { it.value })
        // The indexed row carries group 1, the personal database's group, and the card's own _id.
        assertEquals(1, orgs[0].groupId)
        assertEquals(id, orgs[0].cardId)

        val recent = ContentValues()
        recent.put("main_table_id", id)
        recent.put("group_id", 1)
        recent.put("field_value", "Globex")
        search.insertRecentSearch(recent)
        assertEquals(listOf("Globex"), search.recentSearches.map { it.value })
        search.clearRecentSearches()
        assertTrue(search.recentSearches.isEmpty())
    }
}

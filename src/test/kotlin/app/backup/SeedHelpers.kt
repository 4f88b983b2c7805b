/*
 * Test fixtures shared across packages. seedGroups runs the category insert task on two databases
 * and blocks on get() until it ends. addCard inserts a card in category 1 through CardsDao and
 * returns its _id.
 */
package app.backup

import app.cardholder.task.CategoryInsertTask
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.database.CardDatabaseHelper
import app.model.SearchCard
import org.robolectric.RuntimeEnvironment

/** Both group databases with their four categories, as the first launch leaves them. */
fun seedGroups(work: String = AppConstants.workDbName, personal: String = AppConstants.personalDbName) {
    val app = RuntimeEnvironment.getApplication()
    // Passing other names lets a test build separate database copies, as the cloud restore test
    // does.
    CategoryInsertTask().execute(CardDatabaseHelper(app, work, 5), CardDatabaseHelper(app, personal, 5),
        arrayOf("W1", "W2", "W3", "W4"), arrayOf("P1", "P2", "P3", "P4")).get()
}

/** A card in the first category of [db]; returns its _id. */
fun addCard(db: String, name: String, fileId: Int): Long =
    CardsDao(RuntimeEnvironment.getApplication(), db).insertCard(SearchCard().also { it.name = name; it.groupId = 1; it.cardId = fileId })

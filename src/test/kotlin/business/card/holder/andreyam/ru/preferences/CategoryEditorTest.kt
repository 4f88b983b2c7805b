/*
 * Robolectric tests of CategoryEditorActivity on the personal database, seeded with four
 * categories and one card. The first test reaches the editor from the main screen, adds, renames,
 * deletes and reorders categories, hands RESULT_OK back, and checks the main screen's tabs and the
 * database upload to the signed-in user's folder. The second test checks refused names, a
 * case-only rename and undoing a delete. signOut runs after each test so the storage folder and
 * sign-in do not leak.
 */
package business.card.holder.andreyam.ru.preferences

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.model.SearchCard
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.WhichButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CategoryEditorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = CardsDao(app, AppConstants.personalDbName)
    private var cardId = 0L

    @After
    fun reset() = signOut()

    /**
     * Both databases get the same four categories; the card sits in group 3, and deleting the
     * third row (Family) must move it to group 1 (Main).
     */
    private fun seed() {
        for (db in listOf(AppConstants.workDbName, AppConstants.personalDbName))
            for (name in listOf("Main", "Friends", "Family", "Sport")) CardsDao(app, db).insertCategory(name)
        val card = SearchCard()
        card.name = "Ann"
        card.groupId = 3
        cardId = dao.insertCard(card)
    }

    @Test
    fun categoriesAddedRenamedDeletedAndSortedShowOnTheMainScreen() {
        seed()
        val bucket = File(app.cacheDir, "bucket")
        signIn(bucket)
        app.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 1).commit()
        val main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        idle(1000)
        main.openCategoryEditor(AppConstants.personalDbName, -2) // the drawer's "new category"
        // The request is kept so that the same intent can be answered at the end with
        // receiveResult.
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(CategoryEditorActivity::class.java, request.intent).setup().get()
        idle(1000)
        val list = activity.findViewById<RecyclerView>(R.id.ceCategoriesList)

        // Opening with -2 shows the name dialog at once; "hobby" is stored as "Hobby" and appended
        // after Sport.
        answer(WhichButton.POSITIVE, "hobby")
        // Row 1 is Friends, renamed to "Pals"; row 2 is then Family, deleted below.
        list.tapRow(1)
        answer(WhichButton.POSITIVE, "pals")
        list.tapRow(2)
        answer(WhichButton.NEGATIVE)  // Delete
        answer(WhichButton.POSITIVE)  // confirmed; the snackbar's undo is let pass
        // Advances virtual time 5 s so the snackbar's undo window runs out before the database is
        // checked.
        idle(5000)
        assertEquals(listOf("Main", "Pals", "Sport", "Hobby"), dao.getCategoryList("2"))
        assertEquals(1, dao.getCard(cardId.toString())!!.groupId)

        shadowOf(activity).clickMenuItem(R.id.action_sort_category)
        answer(WhichButton.POSITIVE)
        // Three moves bubble Hobby from index 3 to 0: [Main, Pals, Sport, Hobby] becomes [Main,
        // Pals, Hobby, Sport], then [Main, Hobby, Pals, Sport], then [Hobby, Main, Pals, Sport].
        for (to in 2 downTo 0) activity.itemTouchOnMove(to + 1, to) // Hobby dragged to the top
        activity.onBackPressed()
        idle(1000)
        answer(WhichButton.POSITIVE)  // save the new order
        assertTrue(activity.isFinishing)

        // Without this result the main screen keeps its old tabs.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle(1000)
        val pages = main.findViewById<ViewPager>(R.id.viewpager).adapter!!
        assertEquals(listOf("Hobby", "Main", "Pals", "Sport"), (0 until pages.count).map { pages.getPageTitle(it).toString() })
        // u1 is the user signed in by signIn; the upload lands under the bucket folder set there.
        val uploaded = File(bucket, "u1/group_1.db")
        // The upload completes outside the idled looper, so the file is polled for up to 2 s (100
        // × 20 ms).
        for (i in 0 until 100) if (!uploaded.exists()) Thread.sleep(20)
        assertTrue(uploaded.exists())
    }

    @Test
    fun badNamesAreRefusedAndUndoKeepsTheCategory() {
        seed()
        // Built without an intent, so no name dialog opens at start and each add goes through the
        // FAB.
        val activity = Robolectric.buildActivity(CategoryEditorActivity::class.java).setup().get()
        idle(1000)
        val root = activity.window.decorView
        val said = mutableListOf<String>()
        // " Lead" has a leading space and draws the incorrect-name message; "FAMILY" clashes with
        // Family regardless of case.
        for (name in listOf(" Lead", "FAMILY")) {
            activity.findViewById<View>(R.id.ceFab).performClick()
            idle(1000)
            answer(WhichButton.POSITIVE, name)
            said += root.texts(com.google.android.material.R.id.snackbar_text)
            // Lets the snackbar expire so the next texts() call does not collect it twice.
            idle(4000)
        }
        for (name in listOf("friends", "Sport")) {  // "friends": only the case differs, left as it is
            activity.findViewById<RecyclerView>(R.id.ceCategoriesList).tapRow(1)
            answer(WhichButton.POSITIVE, name)
            said += root.texts(com.google.android.material.R.id.snackbar_text)
            idle(4000)
        }
        // Three messages for four attempts: the case-only rename to "friends" shows none.
        assertEquals(listOf(activity.getString(R.string.add_category_toast_incorrect_name), "Category FAMILY already exists",
            "Category Sport already exists"), said)
        assertEquals(listOf("Main", "Friends", "Family", "Sport"), dao.getCategoryList("2"))

        activity.findViewById<RecyclerView>(R.id.ceCategoriesList).tapRow(2)
        answer(WhichButton.NEGATIVE)
        answer(WhichButton.POSITIVE)
        // Undo pressed within the snackbar's time: Family and the card's group 3 must survive.
        root.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle(5000)
        assertEquals(listOf("Main", "Friends", "Family", "Sport"), dao.getCategoryList("2"))
        assertEquals(3, dao.getCard(cardId.toString())!!.groupId)
    }
}

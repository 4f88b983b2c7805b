/*
 * Tests the move-to sheet and deleting from details for a signed-in user whose photos live under
 * the bucket folder. A personal card with front and back photos, an extra email and the vertical
 * flag is shared through the sheet's recycle box, then moved to the work group through the back
 * box. The move must carry the record, both photos, the email and the flag. Deleting the card in
 * details then removes the record and its photos. A second test shows that in offline mode with no
 * work-group folder the move still happens but the photo files stay where they were.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardmove.MoveToDialog
import app.cards.dao.CardsDao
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
class MoveDeleteShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs signOut after every test, pass or fail, so sign-in state does not carry into the next
     * test.
     */
    @After fun tearDown() = signOut()

    /**
     * findViewHolderForAdapterPosition returns null if the row is not laid out, and the !! then
     * throws.
     */
    private fun firstCard(main: MainViewActivity) = main.findViewById<RecyclerView>(R.id.card_list_rv).findViewHolderForAdapterPosition(0)!!.itemView

    /** Long click on the first card, then a box of the move-to sheet. */
    private fun sheet(main: MainViewActivity, box: Int) {
        firstCard(main).performLongClick()
        letRun()
        (main.supportFragmentManager.findFragmentByTag("actionDialog") as MoveToDialog).dialog!!.findViewById<View>(box).performClick()
        letRun()
    }

    @Test
    fun shareAndMoveFromTheSheetDeleteFromDetails() {
        val bucket = signIn()
        val main = mainScreen(app).get()
        val personal = CardsDao(app, AppConstants.personalDbName)
        val id = storeCard(app, 1, "Alice", 1, back = true)
        // Uploads both the front and the back photo into the bucket.
        upload(app, bucket, 1, id, 1, false)
        upload(app, bucket, 1, id, 1, true)
        personal.insertExtraEmails(id, "al@home.org", "")
        personal.setVerticalFlag(id.toString(), 1)
        // The card was stored directly in the database, so the views are reloaded before the first
        // card is long-clicked.
        main.updateViews()
        letRun()

        sheet(main, R.id.recycle_box)
        dialog().press(WhichButton.NEGATIVE)
        // The started intent wraps the SEND_MULTIPLE intent in EXTRA_INTENT, so the shared files
        // are read from the inner intent.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Names follow cid_<card id>_fid_<card photo id>, with _back added for the back; with id 1
        // and fid 1 they are cid_1_fid_1.jpg and cid_1_fid_1_back.jpg.
        assertEquals(listOf("cid_${id}_fid_1.jpg", "cid_${id}_fid_1_back.jpg"),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })

        sheet(main, R.id.back_box)
        dialog().pick(1)
        letRun()
        val work = CardsDao(app, AppConstants.workDbName)
        val moved = work.allCards.single()
        assertEquals(0, personal.countCards())
        // The moved card gets a new id in the work database, and its photos under u1/group_0 are
        // named after that id, while group_1 ends up empty.
        assertEquals(listOf("cid_${moved.id}_fid_${moved.cardId}.jpg", "cid_${moved.id}_fid_${moved.cardId}_back.jpg"),
            File(bucket, "u1/group_0").list()!!.sorted())
        assertEquals(0, File(bucket, "u1/group_1").list()!!.size)
        assertEquals("al@home.org", work.getPersonalEmail(moved.id.toString()))
        assertTrue(work.isVerticalFlagSet(moved.id.toString()))
        // The main screen still shows the personal group, now empty; switching to group 0 shows
        // the moved card.
        assertEquals(listOf<String>(), listed(main))
        main.switchGroup(0)
        letRun()
        assertEquals(listOf("Alice"), listed(main))

        firstCard(main).performClick()
        letRun()
        val open = shadowOf(main).nextStartedActivity
        val details = Robolectric.buildActivity(CardDetailsActivity::class.java, open).setup().get()
        letRun()
        details.findViewById<View>(R.id.btnDelete).performClick()
        letRun()
        // The details result goes back to the main screen, which then asks to confirm; the
        // positive button deletes the card.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).resultIntent)
        dialog().press(WhichButton.POSITIVE)
        letRun()
        assertEquals(0, work.countCards())
        assertEquals(0, File(bucket, "u1/group_0").list()!!.size)
        assertEquals(listOf<String>(), listed(main))
    }

    @Test
    fun offlineMoveKeepsThePhotosItCannotCopy() {
        signIn()
        val main = mainScreen(app).get()
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean("offlineMode", true).commit()
        val id = storeCard(app, 1, "Alice", 1, back = true)
        // A plain file named group_0 stands where the work group's folder would be, so the photos
        // cannot be copied there.
        File(app.getExternalFilesDir(null), "group_0").apply { deleteRecursively(); writeText("") }  // no folder for the work group
        main.updateViews()
        letRun()
        sheet(main, R.id.back_box)
        dialog().pick(1)
        letRun()
        assertEquals(listOf("Alice"), CardsDao(app, AppConstants.workDbName).allCards.map { it.name })
        // The record moved, but both photos remain at their group 1 paths under the old id.
        assertTrue(cardFile(app, 1, id, 1, false).exists() && cardFile(app, 1, id, 1, true).exists())
    }
}

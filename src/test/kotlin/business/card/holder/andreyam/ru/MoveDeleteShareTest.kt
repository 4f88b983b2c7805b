package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardmove.MoveToDialog
import app.cards.dao.CardsDao
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoveDeleteShareTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = signOut()

    private fun settle() { Thread.sleep(200); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }

    private fun sheet(main: MainViewActivity, box: Int) {
        main.findViewById<RecyclerView>(R.id.card_list_rv).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        settle()
        (main.supportFragmentManager.findFragmentByTag("actionDialog") as MoveToDialog).dialog!!.findViewById<View>(box).performClick()
        settle()
    }

    private fun cards(main: MainViewActivity) = main.findViewById<RecyclerView>(R.id.card_list_rv)?.adapter?.itemCount ?: 0

    @Test
    fun shareAndMoveFromTheSheetDeleteFromDetails() {
        val bucket = signIn()
        val main = mainScreen(app).get()
        val personal = CardsDao(app, AppConstants.personalDbName)
        val id = storeCard(app, 1, "Alice", 1, back = true)
        upload(app, bucket, "u1", 1, id, 1, false)
        upload(app, bucket, "u1", 1, id, 1, true)
        personal.insertExtraEmails(id, "al@home.org", "")
        personal.setVerticalFlag(id.toString(), 1)
        main.updateViews()
        settle()

        sheet(main, R.id.recycle_box)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf("cid_${id}_fid_1.jpg", "cid_${id}_fid_1_back.jpg"),
            send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })

        sheet(main, R.id.back_box)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle()
        val work = CardsDao(app, AppConstants.workDbName)
        val moved = work.getAllCards().single()
        assertEquals(0, personal.countCards())
        assertEquals(listOf("cid_${moved.id}_fid_${moved.cardId}.jpg", "cid_${moved.id}_fid_${moved.cardId}_back.jpg"),
            File(bucket, "u1/group_0").list()!!.sorted())
        assertEquals(0, File(bucket, "u1/group_1").list()!!.size)
        assertEquals("al@home.org", work.getPersonalEmail(moved.id.toString()))
        assertTrue(work.isVerticalFlagSet(moved.id.toString()))
        assertEquals(0, cards(main))
        main.switchGroup(0)
        settle()
        assertEquals(1, cards(main))

        main.findViewById<RecyclerView>(R.id.card_list_rv).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        val open = shadowOf(main).nextStartedActivity
        val details = Robolectric.buildActivity(CardDetailsActivity::class.java, open).setup().get()
        settle()
        details.findViewById<View>(R.id.btnDelete).performClick()
        settle()
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).resultIntent)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        settle()
        assertEquals(0, work.countCards())
        assertEquals(0, File(bucket, "u1/group_0").list()!!.size)
        assertEquals(0, cards(main))
    }
}

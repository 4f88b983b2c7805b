package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.cards.dao.SearchDao
import app.model2.SNLinks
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditCardTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = signOut()

    private fun settle() { Thread.sleep(200); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }

    private fun edit(id: Long) = Robolectric.buildActivity(EditCardActivity::class.java,
        Intent(app, EditCardActivity::class.java).putExtra(AppConstants.cardIdKey, id.toString())
            .putExtra(AppConstants.childNameKey, "u1/group_1/cid_${id}_fid_1.jpg")).setup().get().also { settle() }

    @Test
    fun editLoadsEveryFieldAndSavesChangesToTheirColumns() {
        val bucket = signIn()
        val main = mainScreen(app).get()
        val id = storeCard(app, 1, "Alice", 1)
        upload(app, bucket, "u1", 1, id, 1, false)
        val dao = CardsDao(app, AppConstants.personalDbName)
        dao.insertPhoneLabels(id.toInt(), arrayOf("desk", "", ""))
        dao.insertExtraEmails(id, "al@home.org", "")
        dao.insertSocialLinks(id, arrayListOf(SNLinks(1, "www.facebook.com/al")))
        main.updateViews()
        val e = edit(id)
        fun et(v: Int) = e.findViewById<EditText>(v)
        assertEquals(listOf("Alice", "Acme", "Boss", "Main St 1", "+100", "+200", "", "ex.org", "al@ex.org", "a note", "al@home.org", ""),
            listOf(R.id.etNewCardName, R.id.etNewCardOrg, R.id.etNewCardPos, R.id.etNewCardAddress, R.id.etNewCardPhone1,
                R.id.etNewCardPhone2, R.id.etNewCardPhone3, R.id.etNewCardSite, R.id.etNewCardEmail, R.id.etNewCardNote,
                R.id.etNewCardEmailPersonal, R.id.etNewCardEmailOther).map { et(it).text.toString() })
        assertEquals("desk", e.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.phone1Input).hint)

        et(R.id.etNewCardName).setText("Alicia")
        et(R.id.etNewCardSite).setText("alicia.org")
        et(R.id.etNewCardEmailOther).setText("a@other.org")
        val links = e.findViewById<RecyclerView>(R.id.rvSocial)
        links.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.etSocialLink).setText("www.facebook.com/alicia")
        e.findViewById<View>(R.id.imgEditLabel2).performClick()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        settle()
        picker.getRecyclerView().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // a new front photo from the camera, cropped
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(e).clickMenuItem(R.id.action_camera)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val camera = shadowOf(e).nextStartedActivity
        jpeg(e.tempFrontFile!!, 60, 30)
        shadowOf(e).receiveResult(camera, Activity.RESULT_OK, null)
        shadowOf(e).receiveResult(shadowOf(e).nextStartedActivity, Activity.RESULT_OK, Intent())

        e.findViewById<View>(R.id.addCardFab).performClick()
        settle()
        assertTrue(e.isFinishing)
        val c = dao.getCard(id.toString())!!
        assertEquals("Alicia", c.name)
        assertEquals("alicia.org", CardUtils.decryptField(c.phone))
        assertEquals("a@other.org", dao.getOtherEmail(id.toString()))
        assertEquals("al@home.org", dao.getPersonalEmail(id.toString()))
        assertEquals(listOf(SNLinks(1, "www.facebook.com/alicia")), dao.getSocialLinks(id))
        assertEquals("desk", dao.getPhoneLabel(id.toString(), 0))
        assertEquals("Mobile", dao.getPhoneLabel(id.toString(), 1))
        assertEquals(2, c.cardId)
        assertFalse(cardFile(app, 1, id, 1, false).exists())
        assertTrue(cardFile(app, 1, id, 2, false).exists())
        assertTrue(File(bucket, "u1/group_1/cid_${id}_fid_2.jpg").exists())
        assertEquals(listOf("Alicia"), SearchDao(app).queryMainTableColumn("name").map { it.value })
        val list = main.findViewById<RecyclerView>(R.id.card_list_rv)
        assertEquals("Alicia", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.item_card_name).text.toString())
    }

    @Test
    fun duplicateNameIsRefusedLabelRowIsReusedAndTheListReloadsOnReturn() {
        signIn()
        val mainCtl = mainScreen(app)
        val main = mainCtl.get()
        val dao = CardsDao(app, AppConstants.personalDbName)
        storeCard(app, 1, "Bob", 2)
        val id = storeCard(app, 1, "Alice", 1)
        dao.insertPhoneLabels(id.toInt(), arrayOf("", "", ""))
        main.updateViews()
        settle()
        mainCtl.pause().stop()
        val e = edit(id)
        val name = e.findViewById<EditText>(R.id.etNewCardName)
        name.setText("Bob")
        e.findViewById<View>(R.id.addCardFab).performClick()
        settle()
        assertEquals(e.getString(R.string.dialog_add_card_already), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("Alice", dao.getCard(id.toString())!!.name)
        assertFalse(e.isFinishing)

        e.findViewById<View>(R.id.imgEditLabel1).performClick()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        settle()
        picker.getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        name.setText("Carol")
        e.findViewById<View>(R.id.addCardFab).performClick()
        settle()
        assertEquals("Work", dao.getPhoneLabel(id.toString(), 0))
        mainCtl.restart().resume()
        settle()
        val list = main.findViewById<RecyclerView>(R.id.card_list_rv)
        assertEquals(listOf("Bob", "Carol"), (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.item_card_name).text.toString() })
    }
}

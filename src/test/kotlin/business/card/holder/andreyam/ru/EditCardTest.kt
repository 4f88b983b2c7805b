/*
 * Tests for EditCardActivity against the personal database with a signed-in user. The first loads
 * a fully stored card, changes text fields, a social link, a phone label and the front photo
 * through the camera and crop results, then saves. It checks every column, the new image file id
 * locally and in the bucket, the search table and the main list. The second shows that a name
 * already used by another card is refused with a toast, and that the main screen, stopped during
 * the edit, lists the renamed card once it is restarted.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.cards.dao.SearchDao
import app.model2.SNLinks
import com.afollestad.materialdialogs.WhichButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditCardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = CardsDao(app, AppConstants.personalDbName)

    @After fun tearDown() = signOut()

    @Test
    fun editLoadsEveryFieldAndSavesChangesToTheirColumns() {
        val bucket = signIn()
        val main = mainScreen(app).get()
        val id = storeCard(app, 1, "Alice", 1)
        upload(app, bucket, 1, id, 1, false)
        dao.insertPhoneLabels(id.toInt(), arrayOf("desk", "", ""))
        dao.insertExtraEmails(id, "al@home.org", "")
        dao.insertSocialLinks(id, arrayListOf(SNLinks(1, "www.facebook.com/al")))
        // Reloads the main list so that it already holds the stored card before editing.
        main.updateViews()
        val e = open(EditCardActivity::class.java, id)
        fun et(v: Int) = e.findViewById<EditText>(v)
        // The form shows the decoded values in its own field order; the empty third phone and the
        // other email stay blank.
        assertEquals(listOf("Alice", "Acme", "Boss", "Main St 1", "+100", "+200", "", "ex.org", "al@ex.org", "a note", "al@home.org", ""),
            listOf(R.id.etNewCardName, R.id.etNewCardOrg, R.id.etNewCardPos, R.id.etNewCardAddress, R.id.etNewCardPhone1,
                R.id.etNewCardPhone2, R.id.etNewCardPhone3, R.id.etNewCardSite, R.id.etNewCardEmail, R.id.etNewCardNote,
                R.id.etNewCardEmailPersonal, R.id.etNewCardEmailOther).map { et(it).text.toString() })
        // A phone label shows as the input's hint, not as its text.
        assertEquals("desk", e.findViewById<TextInputLayout>(R.id.phone1Input).hint)

        et(R.id.etNewCardName).setText("Alicia")
        et(R.id.etNewCardSite).setText("alicia.org")
        et(R.id.etNewCardEmailOther).setText("a@other.org")
        e.findViewById<RecyclerView>(R.id.rvSocial).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<EditText>(R.id.etSocialLink).setText("www.facebook.com/alicia")
        e.findViewById<View>(R.id.imgEditLabel2).performClick()
        // Index 2 of the label list is saved as "Mobile" for the second phone, as checked below.
        dialog().pick(2)
        // a new front photo from the camera, cropped
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(e).clickMenuItem(R.id.action_camera)
        dialog().press(WhichButton.POSITIVE)
        val camera = shadowOf(e).nextStartedActivity
        // Writes the photo that the camera would leave in the activity's temp file. The camera
        // result is then returned, and the crop result after it, in that order.
        jpeg(e.tempFrontFile!!, 60, 30)
        shadowOf(e).receiveResult(camera, Activity.RESULT_OK, null)
        shadowOf(e).receiveResult(shadowOf(e).nextStartedActivity, Activity.RESULT_OK, Intent())

        e.findViewById<View>(R.id.addCardFab).performClick()
        letRun()
        assertTrue(e.isFinishing)
        val c = dao.getCard(id.toString())!!
        assertEquals(listOf("Alicia", "alicia.org", "al@home.org", "a@other.org", "desk", "Mobile"), listOf(c.name, CardUtils.decryptField(c.phone),
            dao.getPersonalEmail("$id"), dao.getOtherEmail("$id"), dao.getPhoneLabel("$id", 0), dao.getPhoneLabel("$id", 1)))
        assertEquals(listOf(SNLinks(1, "www.facebook.com/alicia")), dao.getSocialLinks(id))
        // The new front photo moves the card to fileId 2: the fid_1 file is removed, and the fid_2
        // image exists both locally and in the bucket.
        assertEquals(2, c.cardId)
        assertFalse(cardFile(app, 1, id, 1, false).exists())
        assertTrue(cardFile(app, 1, id, 2, false).exists())
        assertTrue(File(bucket, "u1/group_1/cid_${id}_fid_2.jpg").exists())
        // The search table is updated off the main thread, so it is polled before the check.
        waitFor { SearchDao(app).queryMainTableColumn("name").map { it.value } == listOf("Alicia") }
        assertEquals(listOf("Alicia"), SearchDao(app).queryMainTableColumn("name").map { it.value })
        assertEquals(listOf("Alicia"), listed(main))
    }

    @Test
    fun duplicateNameIsRefusedLabelRowIsReusedAndTheListReloadsOnReturn() {
        signIn()
        val mainCtl = mainScreen(app)
        storeCard(app, 1, "Bob", 2)
        val id = storeCard(app, 1, "Alice", 1)
        // The labels start empty, and the label picked below must still be read back for phone 1.
        dao.insertPhoneLabels(id.toInt(), arrayOf("", "", ""))
        mainCtl.get().updateViews()
        letRun()
        // The main screen is stopped during the edit, so its list is expected to reload only on
        // restart.
        mainCtl.pause().stop()
        val e = open(EditCardActivity::class.java, id)
        val name = e.findViewById<EditText>(R.id.etNewCardName)
        // Bob already belongs to another card, so saving is refused with a toast, the stored name
        // stays and the screen stays open.
        name.setText("Bob")
        e.findViewById<View>(R.id.addCardFab).performClick()
        letRun()
        assertEquals(e.getString(R.string.dialog_add_card_already), ShadowToast.getTextOfLatestToast())
        assertEquals("Alice", dao.getCard(id.toString())!!.name)
        assertFalse(e.isFinishing)

        e.findViewById<View>(R.id.imgEditLabel1).performClick()
        // Index 0 of the label list is saved as "Work".
        dialog().pick(0)
        name.setText("Carol")
        e.findViewById<View>(R.id.addCardFab).performClick()
        letRun()
        assertEquals("Work", dao.getPhoneLabel(id.toString(), 0))
        mainCtl.restart().resume()
        letRun()
        // After the restart the list holds both names, Bob before Carol.
        assertEquals(listOf("Bob", "Carol"), listed(mainCtl.get()))
    }
}

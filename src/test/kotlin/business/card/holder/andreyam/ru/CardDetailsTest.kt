package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.model.SearchCard
import app.model2.SNLinks
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CardDetailsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T : Activity> open(c: Class<T>, id: Long, child: String = "u/group_1/cid_${id}_fid_1.jpg") = Robolectric.buildActivity(c,
        Intent(app, c).putExtra(AppConstants.cardIdKey, id.toString()).putExtra(AppConstants.childNameKey, child)).setup().get()

    private fun tap(a: CardDetailsActivity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun detailsShowDecodedFieldsAndEachRowStartsItsIntent() {
        val id = storeCard(app, 1, "Alice", 1)
        val dao = CardsDao(app, AppConstants.personalDbName)
        dao.insertPhoneLabels(id.toInt(), arrayOf("desk", "", ""))
        dao.insertExtraEmails(id, "al@home.org", "")
        dao.insertSocialLinks(id, arrayListOf(SNLinks(1, "fb.com/al")))
        val d = open(CardDetailsActivity::class.java, id)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fun text(v: Int) = d.findViewById<TextView>(v).text.toString()
        assertEquals("+100 - desk", text(R.id.tvFirstPhone))
        assertEquals("+200", text(R.id.tvSecondPhone))
        assertEquals(View.GONE, d.findViewById<View>(R.id.thirdPhoneBtn).visibility)
        assertTrue(text(R.id.tvEmail).startsWith("al@ex.org"))
        assertTrue(text(R.id.tvEmailPersonal).startsWith("al@home.org"))
        assertEquals("ex.org", text(R.id.tvSite))
        assertEquals("Main St 1", text(R.id.tvAddress))
        assertEquals("a note", text(R.id.tvNote))

        assertEquals(null, tap(d, R.id.firstPhoneBtn))
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        ask.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(d).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(d).clearNextStartedActivities()
        assertEquals("tel:+100", tap(d, R.id.firstPhoneBtn)!!.data.toString())
        assertTrue(tap(d, R.id.emailBtn)!!.data.toString().startsWith("mailto:"))
        assertEquals("http://ex.org", tap(d, R.id.siteBtn)!!.data.toString())
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Main%20St%201"))
        shadowOf(app.packageManager).addResolveInfoForIntent(geo, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "Maps" } })
        assertEquals(geo.data, tap(d, R.id.addressBtn)!!.data)
        tap(d, R.id.snBtn)
        val links = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, links.adapter!!.itemCount)

        val edit = tap(d, R.id.btnEdit)!!
        assertEquals(EditCardActivity::class.java.name, edit.component!!.className)
        assertEquals(id.toString(), edit.getStringExtra(AppConstants.cardIdKey))
        assertTrue(d.isFinishing)
    }

    @Test
    fun cardWithUnsetFieldsOpensAndMissingCardShowsTheDialog() {
        val demo = SearchCard().apply { name = "Demo" }
        val id = CardsDao(app, AppConstants.personalDbName).insertCard(demo)
        assertEquals("", open(CardDetailsActivity::class.java, id, "0").findViewById<TextView>(R.id.tvNote).text.toString())
        assertEquals("Demo", open(EditCardActivity::class.java, id, "0").findViewById<TextView>(R.id.etNewCardName).text.toString())

        for (c in listOf(CardDetailsActivity::class.java, CardViewActivity::class.java, EditCardActivity::class.java)) {
            val a = open(c, 99)
            idle()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(dialog.isShowing)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            assertTrue(a.isFinishing)
        }
    }
}

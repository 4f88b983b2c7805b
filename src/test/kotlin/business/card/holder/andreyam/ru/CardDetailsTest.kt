/*
 * Robolectric tests for the card details screen. The first stores a card through the fixtures and
 * opens it in CardDetailsActivity, checks each text row against the decoded field values, then
 * taps each row's button to capture the intent it starts. The second opens a card that has only a
 * name set, then shows that the details, view and edit screens each raise a dialog and finish when
 * the requested card does not exist. The third checks text contrast against the field container's
 * background in the light and dark themes; the theme is set through the default shared preferences
 * before the activity is created.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.model.SearchCard
import app.model2.SNLinks
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardDetailsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun detailsShowDecodedFieldsAndEachRowStartsItsIntent() {
        val id = storeCard(app, 1, "Alice", 1)
        val dao = CardsDao(app, AppConstants.personalDbName)
        // Only the first of the three phone labels is set, which is why the first phone reads
        // "+100 - desk" and the second has no suffix.
        dao.insertPhoneLabels(id.toInt(), arrayOf("desk", "", ""))
        dao.insertExtraEmails(id, "al@home.org", "")
        dao.insertSocialLinks(id, arrayListOf(SNLinks(1, "fb.com/al")))
        val d = open(CardDetailsActivity::class.java, id)
        fun text(v: Int) = d.findViewById<TextView>(v).text.toString()
        // Clicks, lets the work behind the click run, and takes the next started intent, or null
        // when the tap started nothing.
        fun tap(v: Int): Intent? { d.findViewById<View>(v).performClick(); letRun(); return shadowOf(d).nextStartedActivity }
        assertEquals(listOf("+100 - desk", "+200", "al@ex.org (work)", "al@home.org (personal)", "ex.org", "Main St 1", "a note"),
            listOf(R.id.tvFirstPhone, R.id.tvSecondPhone, R.id.tvEmail, R.id.tvEmailPersonal, R.id.tvSite, R.id.tvAddress, R.id.tvNote).map { text(it) })
        // The third phone is empty, so its call button is hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.thirdPhoneBtn).visibility)

        // Without CALL_PHONE granted the tap starts no call, and the dialog's positive button
        // leads to the permission request.
        assertEquals(null, tap(R.id.firstPhoneBtn))
        dialog().press(WhichButton.POSITIVE)
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(d).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Drops anything queued so far, so that the next tap's intent is the first one read.
        shadowOf(d).clearNextStartedActivities()
        assertEquals("tel:+100", tap(R.id.firstPhoneBtn)!!.data.toString())
        assertTrue(tap(R.id.emailBtn)!!.data.toString().startsWith("mailto:"))
        assertEquals("http://ex.org", tap(R.id.siteBtn)!!.data.toString())
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Main%20St%201"))
        // The address tap is checked only once an activity that resolves this exact geo intent is
        // registered.
        shadowOf(app.packageManager).addResolveInfoForIntent(geo, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "Maps" } })
        assertEquals(geo.data, tap(R.id.addressBtn)!!.data)
        tap(R.id.snBtn)
        assertEquals(1, dialog().getCustomView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // Edit passes the card id as a string and closes the details screen.
        val edit = tap(R.id.btnEdit)!!
        assertEquals(EditCardActivity::class.java.name, edit.component!!.className)
        assertEquals(id.toString(), edit.getStringExtra(AppConstants.cardIdKey))
        assertTrue(d.isFinishing)
    }

    @Test
    fun cardWithUnsetFieldsOpensAndMissingCardShowsTheDialog() {
        val id = CardsDao(app, AppConstants.personalDbName).insertCard(SearchCard().apply { name = "Demo" })
        // The child name "0" is passed instead of a bucket path, and an unset note shows as an
        // empty string.
        assertEquals("", open(CardDetailsActivity::class.java, id, "0").findViewById<TextView>(R.id.tvNote).text.toString())
        assertEquals("Demo", open(EditCardActivity::class.java, id, "0").findViewById<TextView>(R.id.etNewCardName).text.toString())

        for (c in listOf(CardDetailsActivity::class.java, CardViewActivity::class.java, EditCardActivity::class.java)) {
            // No card with id 99 was stored in this test, so each screen must show its dialog and
            // finish when the positive button is pressed.
            val a = open(c, 99)
            assertTrue(dialog().isShowing)
            dialog().press(WhichButton.POSITIVE)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun fieldRowsAreReadableOnTheirBackgroundInBothThemes() {
        val id = storeCard(app, 1, "Alice", 1)
        for (dark in listOf(false, true)) {
            // commit writes the theme flag before the activity is created and reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_dark_theme", dark).commit()
            val d = open(CardDetailsActivity::class.java, id)
            val background = (d.findViewById<View>(R.id.fieldContainer).background as ColorDrawable).color
            val text = d.findViewById<TextView>(R.id.tvFirstPhone).currentTextColor
            // The background must be a solid ColorDrawable, and the text must reach a 4.5:1
            // contrast ratio on it in both themes.
            assertTrue("dark=$dark", ColorUtils.calculateContrast(text, background) >= 4.5)
        }
    }
}

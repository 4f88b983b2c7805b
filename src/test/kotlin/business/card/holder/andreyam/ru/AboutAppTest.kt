/*
 * Walks every link on the about screen, which is reached from the main screen's drawer option 5.
 * Each click's started intent is checked by action, scheme, host or component. Robolectric records
 * started intents in order. The started lambda takes the next one, or returns null when nothing
 * was started.
 */
package business.card.holder.andreyam.ru

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.backup.addCard
import app.backup.seedGroups
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.premium.PurchasesActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutAppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aboutShowsTheLicenceCountAndStartsEachLink() {
        seedGroups()
        // Two cards go into the work database, and the 2 in the version line below is this count.
        for (i in 1..2) addCard(AppConstants.workDbName, "Card $i", i)
        app.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 1).commit()
        val main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // This option starts the about screen, and its intent is reused to build AboutAppActivity
        // with the same extras.
        main.onDrawerOptionSelected(5)
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val started = { shadowOf(about).nextStartedActivity }
        val click = { id: Int -> about.findViewById<View>(id).performClick() }

        assertEquals("1.0 - Standard 2 / 20", about.findViewById<TextView>(R.id.tvVersionInfo).text.toString())

        click(R.id.supportForum)
        assertEquals(Intent.ACTION_VIEW, started().action)
        click(R.id.supportTelegram)
        // Without the messenger package installed, no intent is started and a dialog appears,
        // which the next line dismisses.
        assertNull(started())
        (ShadowDialog.getShownDialogs().last() as MaterialDialog).dismiss()
        // Once the package is registered, the same click starts a link intent.
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "org.telegram.messenger" })
        click(R.id.supportTelegram)
        assertEquals("t.me", started().data!!.host)
        shadowOf(app).checkActivities(true)  // a device without a store app
        click(R.id.marketResp)
        // With activity checks on, the unresolvable store intent cannot start, and the screen
        // reports this with a toast.
        assertEquals(app.getString(R.string.no_market_client), ShadowToast.getTextOfLatestToast())
        // With the checks off again, the rating click starts its market-scheme intent.
        shadowOf(app).checkActivities(false)
        click(R.id.marketResp)
        assertEquals("market", started().data!!.scheme)
        click(R.id.marketShare)
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The share chooser wraps an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        click(R.id.userAgreement)
        assertEquals("https", started().data!!.scheme)
        click(R.id.privacy_policy)
        assertEquals("https", started().data!!.scheme)

        // The version dialog's negative button opens PurchasesActivity.
        click(R.id.versionInfo)
        (ShadowDialog.getShownDialogs().last() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(PurchasesActivity::class.java.name, started().component!!.className)
        click(R.id.supportEmail)
        assertEquals("mailto", started().data!!.scheme)
        assertTrue(about.isFinishing)
    }
}

/*
 * Robolectric tests of the free and full versions, run against the BillingClient on the test
 * classpath. setUp seeds groups, 20 personal cards and a launch count of 1; tearDown forgets added
 * purchases and resets the static MainViewActivity.fullVersion, which would otherwise carry over
 * to the next test. The purchases screen shows the quoted prices, and a buying attempt ends
 * cancelled with nothing changed. Without a purchase, the main screen offers the full version,
 * shows a premium drawer entry and stops the camera at the card limit; with one, the flag turns
 * on, the entry goes and the camera permission is requested.
 */
package business.card.holder.andreyam.ru.premium

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.backup.addCard
import app.backup.seedGroups
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        seedGroups()
        // The free-version test relies on these 20 cards to hit the limit dialog.
        for (i in 1..20) addCard(AppConstants.personalDbName, "Card $i", i)
        app.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 1).commit()
    }

    @After
    fun tearDown() {
        // Purchases are static in BillingClient, so they would leak into later tests without this.
        BillingClient.clearTestPurchases()
        MainViewActivity.fullVersion = false
    }

    /**
     * Several rounds, so work posted while one round runs is also processed.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /** The last material dialog shown (Google API availability may add a platform one). */
    private fun latest() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().last()

    private fun title(dialog: MaterialDialog) = dialog.view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString()

    /** The drawer's item names, in the drawer built last (the outermost). */
    private fun drawerNames(activity: Activity): List<String> {
        // The first child of the content view holds the drawer views; the last child is the one
        // built most recently.
        val drawer = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val list = drawer.getChildAt(drawer.childCount - 1).findViewById<ViewGroup>(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view)
        list.measure(0, 0)
        // Rows exist only after a layout pass; 4000 px tall leaves room for every entry.
        list.layout(0, 0, 1000, 4000)
        // Rows with no name view are skipped.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(com.mikepenz.materialdrawer.R.id.material_drawer_name)?.text?.toString() }
    }

    /** FAB → popup menu → "camera": the result the main screen gets from the popup. */
    private fun pickCamera(activity: MainViewActivity) {
        activity.findViewById<View>(R.id.fab).performClick()
        val popup = shadowOf(activity).nextStartedActivityForResult
        // Selection 1 is the camera entry, as the popup would answer.
        shadowOf(activity).receiveResult(popup.intent, Activity.RESULT_OK, Intent().putExtra("selection", 1))
        idle()
    }

    @Test
    fun purchasesScreenShowsPricesAndUnpaidBuyingDoesNotComplete() {
        val activity = Robolectric.buildActivity(PurchasesActivity::class.java).setup().get()
        idle()
        // BillingClient.querySkuDetailsAsync quotes $0.99 for "subs" SKUs and $2.99 for any other
        // type.
        assertEquals("$0.99" + activity.getString(R.string.subscription_price_suffix),
            activity.findViewById<TextView>(R.id.tv_premium_subscr_price).text.toString())
        assertEquals("$2.99", activity.findViewById<TextView>(R.id.tv_premium_single_payment_price).text.toString())

        (activity.findViewById<View>(R.id.imv_one_payment).parent as View).performClick()
        (activity.findViewById<View>(R.id.imv_subscr).parent as View).performClick()
        idle()
        assertFalse(MainViewActivity.fullVersion)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun freeVersionOffersTheFullVersionAndHoldsTheLimit() {
        val activity = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        idle()
        val offer = latest()
        assertEquals(activity.getString(R.string.free_version), title(offer))
        // Ticking the box before OK stores "full_version_dialog" so the offer is not shown again.
        offer.getCheckBoxPrompt().isChecked = true
        offer.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(activity.sharedPref.getBoolean("full_version_dialog", false))
        assertTrue(activity.getString(R.string.drawer_premium) in drawerNames(activity))

        pickCamera(activity)
        val limit = latest()
        assertEquals(activity.getString(R.string.limit_title), title(limit))
        // The limit dialog comes before any permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)
        limit.getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(PurchasesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun ownPurchaseTurnsTheFullVersionOn() {
        // queryPurchases("inapp") will report this SKU as purchased.
        BillingClient.addTestPurchase("inapp", AppConstants.premiumRegionSku)
        val activity = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        idle()
        assertTrue(MainViewActivity.fullVersion)
        assertFalse(activity.getString(R.string.drawer_premium) in drawerNames(activity))
        // The drawer is rebuilt to check that the entry stays hidden with the full version on.
        activity.buildDrawer() // as after a sign-in or a switch to the other group
        assertFalse(activity.getString(R.string.drawer_premium) in drawerNames(activity))
        pickCamera(activity)
        // At the limit with the full version on, the camera pick goes on to request a permission,
        // with code 18.
        assertEquals(18, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}

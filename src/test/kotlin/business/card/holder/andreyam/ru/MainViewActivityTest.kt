/*
 * Exercises the main screen's drawer, settings and FAB with Robolectric. Small helpers gather
 * every TextView text under a view, find a row or a shown dialog by a text it holds, and make the
 * camera available. The first test opens each drawer option, switches group and category, adds a
 * category through the editor and hands its result back, renames a group, and follows the FAB menu
 * to the camera. The second test changes preferences and launch counters before rebuilding the
 * main screen, then checks hidden names, the rating prompt, the search item and the free-version
 * card limit.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.preferences.CategoryEditorActivity
import business.card.holder.andreyam.ru.preferences.SettingsActivity
import business.card.holder.andreyam.ru.premium.PurchasesActivity
import business.card.holder.andreyam.ru.views.fab.menu.PopupMenuActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MainViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache: each test has new folders. */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Depth-first, including empty texts, which callers filter out when they compare whole lists.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Looks only at attached child rows and throws if none holds the text, which is why the list
     * is scrolled before the lower rows are sought.
     */
    private fun row(rows: RecyclerView, text: String): View =
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { text in texts(it) }

    /**
     * Shown dialogs stay in ShadowDialog's list, so this keeps only those still showing and takes
     * the most recent one that holds the text.
     */
    private fun dialogWith(text: String): MaterialDialog =
        ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().last { it.isShowing && text in texts(it.window!!.decorView) }

    /** A camera app to answer IMAGE_CAPTURE, and the camera permission granted. */
    private fun cameraReady() {
        // Both parts are needed: the permission, and an activity that resolves IMAGE_CAPTURE, so
        // the app's camera intent has somewhere to go.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    @Test
    fun drawerSwitchesGroupRenamesItAndFabMenuTakesAPhoto() {
        val main = pressStart(firstLaunch())
        cameraReady()
        var rows = openDrawer(main)
        // Each group row shows its name and a count of 1, the demo card.
        assertEquals(listOf("Work cards", "1"), texts(row(rows, "Work cards")).filter { it.isNotEmpty() })
        assertEquals(listOf("Personal cards", "1"), texts(row(rows, "Personal cards")).filter { it.isNotEmpty() })
        val options = mapOf("Filter" to FilterActivity::class.java, "Search" to SearchActivity::class.java,
            "Settings" to SettingsActivity::class.java, "Premium" to PurchasesActivity::class.java, "About" to AboutAppActivity::class.java)
        for ((option, screen) in options) {
            rows = openDrawer(main)
            // Scrolls to the last item so the option rows are attached before row() searches for
            // them.
            rows.scrollToPosition(rows.adapter!!.itemCount - 1)
            settle(400)
            row(rows, option).performClick()
            // Each pass closes the drawer before the next opens it, and nextStartedActivity
            // consumes the intent, so every option is checked against its own start.
            drawerClosed(main)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        rows = openDrawer(main)

        // Clicking a group row lists its categories in the drawer; picking Partners selects group
        // 0 and tab 1.
        row(rows, "Work cards").performClick()
        settle(400)
        row(rows, "Partners").performClick()
        settle(400)
        assertEquals(0, main.actGroupId)
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewpager).currentItem)
        assertEquals(listOf("Clients", "Partners", "Suppliers", "Other"), texts(main.findViewById(R.id.sliding_tabs)).filter { it.isNotEmpty() })

        rows = openDrawer(main)
        row(rows, "Work cards").performClick()
        settle(400)
        row(rows, "New category").performClick()
        drawerClosed(main)
        val editor = shadowOf(main).nextStartedActivityForResult
        // The category editor is started with category position -2 for the New category row.
        assertEquals(-2, editor.intent.getIntExtra(AppConstants.categoryPositionKey, 0))
        val categories = Robolectric.buildActivity(CategoryEditorActivity::class.java, editor.intent).setup().get()
        settle(400)
        dialogWith(app.getString(R.string.category_dialog_add_title)).apply { getInputField().setText("Neighbours") }
            .getActionButton(WhichButton.POSITIVE).performClick()
        // Going back sets the editor's result, which receiveResult then hands to the main screen
        // the way the system would.
        categories.onBackPressed()
        settle(400)
        shadowOf(main).receiveResult(editor.intent, shadowOf(categories).resultCode, shadowOf(categories).resultIntent)
        settle(400)
        // The new category shows as a tab once the result is handled, and as a drawer row of the
        // work group below.
        assertTrue("Neighbours" in texts(main.findViewById(R.id.sliding_tabs)))
        rows = openDrawer(main)
        row(rows, "Work cards").performClick()
        settle(400)
        row(rows, "Neighbours")
        // A long click on a group row opens a rename dialog holding the current name, which is how
        // dialogWith finds it.
        row(rows, "Personal cards").performLongClick()
        val rename = dialogWith("Personal cards")
        rename.getInputField().setText("")
        // An empty name keeps the positive button disabled.
        assertFalse(rename.getActionButton(WhichButton.POSITIVE).isEnabled)
        rename.getInputField().setText("Family and friends")
        rename.getActionButton(WhichButton.POSITIVE).performClick()
        settle(400)
        // Group 1 is the personal group; group 0, checked above, is the work group.
        assertEquals("Family and friends", MainViewActivity.groupName(main, 1))
        row(openDrawer(main), "Family and friends")

        main.findViewById<View>(R.id.fab).performClick()
        settle(400)
        // The FAB with its menu on starts PopupMenuActivity for a result; the camera choice comes
        // back as that result.
        val popup = shadowOf(main).nextStartedActivityForResult
        val menu = Robolectric.buildActivity(PopupMenuActivity::class.java, popup.intent).setup().get()
        menu.findViewById<View>(R.id.btnCamera).performClick()
        shadowOf(main).receiveResult(popup.intent, shadowOf(menu).resultCode, shadowOf(menu).resultIntent)
        settle(400)
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Passing the menu's result back makes the main screen start the camera itself, with
        // request code 2.
        assertEquals(2, camera.requestCode)
    }

    @Test
    fun settingsAndCountsDecideWhatTheMainScreenOffers() {
        val launch = firstLaunch()
        cameraReady()
        // card names hidden; the FAB without its menu goes straight to the camera
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_show_name), false)
            .putBoolean(app.getString(R.string.key_fab_menu), false).apply()
        var main = pressStart(launch)
        // The first card row's name view is hidden once key_show_name is false.
        assertEquals(View.GONE, main.findViewById<View>(R.id.item_card_name).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        settle(400)
        // With the FAB menu off, one tap goes straight to the camera with no popup.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult.intent.action)

        // the 20th launch asks for a rating ("later" puts it off by 15 launches); the search item opens the search
        main.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 19).apply()
        // With the counter at 19, building the main screen again counts the 20th launch.
        main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        settle(400)
        dialogWith(app.getString(R.string.rate_title)).getActionButton(WhichButton.NEGATIVE).performClick()
        // 35 is this 20th launch plus the 15-launch delay that "later" asks for.
        assertEquals(35, main.getSharedPreferences("app_preferences", 0).getInt(AppConstants.ratePromptCounterKey, 0))
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_btn_search).isVisible)
        shadowOf(main).clickMenuItem(R.id.menu_btn_search)
        settle(400)
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        // the free version holds 20 cards besides the demo ones: the 21st asks for the full version
        for (i in 1..20) insertTestCard(AppConstants.workDbName, "Card $i")
        main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        settle(400)
        main.findViewById<View>(R.id.fab).performClick()
        settle(400)
        // On the limit dialog the negative button is the one that opens PurchasesActivity.
        dialogWith(app.getString(R.string.limit_title)).getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(PurchasesActivity::class.java.name,
            shadowOf(main).nextStartedActivity.component!!.className)
    }
}

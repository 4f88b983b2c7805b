/*
 * Robolectric tests of two one-time tips: CropActivity starts CropTipActivity, and
 * MainViewActivity starts GroupRenameTipActivity when its drawer opens after enough launches
 * counted under "launch_counter". Robolectric never launches a started activity, so each tip is
 * built by hand and its button clicked. The host or its drawer is then reopened to check that the
 * tip is not started again.
 */
package business.card.holder.andreyam.ru

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.views.CropTipActivity
import business.card.holder.andreyam.ru.views.GroupRenameTipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TipsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_preferences", 0)

    /**
     * Drains the shadow's queue of started intents until it gives null, so a later call on the
     * same activity sees only the starts made since; a null component becomes an empty name.
     */
    private fun started(activity: android.app.Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: "" }.toList()

    @Test
    fun cropTipShowsOverTheCropScreenUntilDismissed() {
        val intent = Intent(app, CropActivity::class.java).setData(Uri.fromFile(File(app.filesDir, "photo.jpg")))
            .putExtra(AppConstants.resultFilePathKey, File(app.filesDir, "crop.jpg").path)
        val crop = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        settle(400)
        assertTrue(CropTipActivity::class.java.name in started(crop))
        val tip = Robolectric.buildActivity(CropTipActivity::class.java).setup().get()
        settle(600)
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.container).visibility)
        tip.findViewById<View>(R.id.btnOk).performClick()
        assertTrue(tip.isFinishing)

        // Same intent again: once OK was clicked, later crop screens must not start the tip.
        val again = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        settle(400)
        assertFalse(CropTipActivity::class.java.name in started(again))
    }

    @Test
    fun renameTipShowsWhenTheDrawerOpensFromTheFourthLaunchUntilDismissed() {
        var main = pressStart(firstLaunch())
        // Presets the counter so the next two launches straddle the threshold: the first must not
        // start the tip on drawer open, the second must.
        prefs.edit().putInt("launch_counter", 2).apply()
        main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        settle(400)
        openDrawer(main)
        assertFalse(GroupRenameTipActivity::class.java.name in started(main))

        main = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        settle(400)
        openDrawer(main)
        // Taken directly rather than through started() because its intent is needed to build the
        // tip.
        val tipIntent = shadowOf(main).nextStartedActivity
        assertEquals(GroupRenameTipActivity::class.java.name, tipIntent.component!!.className)
        val tip = Robolectric.buildActivity(GroupRenameTipActivity::class.java, tipIntent).setup().get()
        settle(600)
        val container = tip.findViewById<LinearLayout>(R.id.container)
        assertEquals(View.VISIBLE, container.visibility)
        (0 until container.childCount).map { container.getChildAt(it) }.first { it is Button }.performClick()
        settle(600)
        assertTrue(tip.isFinishing)
        // Dismissing stores false under "rename_tip", whose absent value reads as true.
        assertFalse(prefs.getBoolean("rename_tip", true))

        // Same activity, drawer closed and reopened: only the stored flag can keep the tip away
        // now.
        drawerClosed(main)
        openDrawer(main)
        assertFalse(GroupRenameTipActivity::class.java.name in started(main))
    }
}

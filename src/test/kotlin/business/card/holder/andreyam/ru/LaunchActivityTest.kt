/*
 * Covers the launch screen on a fresh install and on a second start. The first test puts a file
 * where seeding picks up the demo image, runs firstLaunch, and checks that each database got the
 * same categories, social networks and single card. It then checks the image copy, removes the
 * intro by moving to its last page, and presses Start. The second test skips the intro, signs in,
 * and checks that a new LaunchActivity goes straight on to the main screen and finishes.
 */
package business.card.holder.andreyam.ru

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchSeedsDatabasesShowsIntroAndStartOpensMainWithDemoCard() {
        // Three known bytes, so the copy checked further down can be compared exactly; the second
        // test writes no such file and expects no copy.
        val stored = File(app.filesDir, "firebase-storage/01_init/demo/en/demo_card.png")
        stored.parentFile!!.mkdirs()
        stored.writeBytes(byteArrayOf(1, 2, 3))

        val launch = firstLaunch()
        val intro = launch.findViewById<ViewPager>(R.id.viewPagerCustom)
        assertEquals(4 + 1, intro.adapter!!.count) // the four pages, then the empty one that removes the intro
        // Both databases must hold the same seed: four categories, six social networks and the
        // demo card.
        for (db in listOf(AppConstants.workDbName, AppConstants.personalDbName)) {
            val dao = CardsDao(launch, db)
            assertEquals(4, dao.getCategoryList("1").size)
            assertEquals(6, dao.socialNetworks.size)
            assertEquals(1, dao.countCards())
        }
        val edit = Robolectric.buildActivity(EditCardActivity::class.java, Intent(app, EditCardActivity::class.java)
            .putExtra(AppConstants.cardIdKey, "1").putExtra(AppConstants.childNameKey, AppConstants.zeroString)).setup().get()
        assertEquals("+1 555 010 0002", edit.findViewById<EditText>(R.id.etNewCardPhone2).text.toString())
        // The copied file is read only after the looper has run.
        settle(400)
        assertTrue(File(app.getExternalFilesDir(null), "demo_card.jpg").readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        // Moving to index 4, the empty fifth page, is what removes the intro view.
        intro.currentItem = 4
        settle(400)
        assertNull(launch.findViewById(R.id.viewPagerCustom))
        val main = pressStart(launch)
        val list = main.findViewById<RecyclerView>(R.id.card_list_rv)
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun signInStartsGoogleSignInAndSecondLaunchGoesStraightToMain() {
        val launch = firstLaunch()
        assertFalse(File(app.getExternalFilesDir(null), "demo_card.jpg").exists())
        launch.findViewById<View>(R.id.tvSkipCustom).performClick()
        settle(400)
        assertNull(launch.findViewById(R.id.viewPagerCustom))
        val main = pressStart(launch, R.id.btn_sign_in)
        // The sign-in button passes SignInRequest to the main screen, which then starts an
        // activity for a result with request code 17.
        assertTrue(main.intent.getBooleanExtra("SignInRequest", false))
        assertEquals(17, shadowOf(main).nextStartedActivityForResult.requestCode)

        // A new LaunchActivity in the same run sees the state the first launch left, so it starts
        // the main screen and finishes at once.
        val again = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(MainViewActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }
}

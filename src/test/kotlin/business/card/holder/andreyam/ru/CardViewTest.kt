/*
 * Tests for CardViewActivity with a signed-in user. Rotating a card and saving must rewrite both
 * cloud images, clear the vertical flag and make the main screen, already open, rebuild its pages.
 * After an offline card has been viewed, an online card's back page must come from the cloud
 * bucket.
 */
package business.card.holder.andreyam.ru

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs with native graphics, so bitmaps hold real pixels that the rotated JPEGs can be decoded
 * into and sampled from.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardViewTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = signOut()

    @Test
    fun rotateAndSaveWritesFlagAndRotatedImagesAndMainScreenRefreshes() {
        val bucket = signIn()
        val main = mainScreen(app).get()
        val id = storeCard(app, 1, "Alice", 1, back = true)
        upload(app, bucket, 1, id, 1, false)
        upload(app, bucket, 1, id, 1, true)
        val dao = CardsDao(app, AppConstants.personalDbName)
        dao.setVerticalFlag(id.toString(), 1)
        // The current pages adapter is kept so that a rebuilt one can be told apart after saving.
        val pages = main.findViewById<ViewPager>(R.id.viewpager).adapter

        // a landscape card turned right once more stands upside down: no flag, images turned 180 degrees
        val view = open(CardViewActivity::class.java, id)
        shadowOf(view).clickMenuItem(R.id.card_view_rotate_right)
        view.findViewById<View>(R.id.fabSaveRotation).performClick()
        val front = File(bucket, "u1/group_1/cid_${id}_fid_1.jpg")
        val back = File(bucket, "u1/group_1/cid_${id}_fid_1_back.jpg")
        // The upload runs in the background. waitFor gives up quietly after its rounds, so the
        // assertion below checks the images again.
        waitFor { leftIsBlue(front) && leftIsBlue(back) }
        letRun()
        assertTrue(leftIsBlue(front) && leftIsBlue(back))
        assertFalse(dao.isVerticalFlagSet(id.toString()))
        // A refreshed main screen holds a new adapter instance, not the one captured before the
        // rotation.
        assertNotSame(pages, main.findViewById<ViewPager>(R.id.viewpager).adapter)
        assertTrue(view.isFinishing)
    }

    @Test
    fun anOnlineCardShowsItsCloudBackAfterAnOfflineCard() {
        val bucket = signIn()
        val prefs = app.getSharedPreferences("app_preferences", 0)
        prefs.edit().putBoolean("offlineMode", true).commit()
        // The offline card is opened and finished first, and the online card opened after it must
        // still list its cloud image.
        open(CardViewActivity::class.java, storeCard(app, 1, "Offline", 1, back = true)).finish()
        prefs.edit().putBoolean("offlineMode", false).commit()
        val id = storeCard(app, 1, "Online", 2, back = true)
        upload(app, bucket, 1, id, 2, true)
        // uriList is shared by all CardViewActivity instances, so its entries are cleared before
        // the online card opens.
        CardViewActivity.uriList.clear()
        open(CardViewActivity::class.java, id, "u1/group_1/cid_${id}_fid_2.jpg")
        assertEquals(listOf("cid_${id}_fid_2_back.jpg"), CardViewActivity.uriList.map { it.lastPathSegment })  // the back page's cloud image
    }
}

package business.card.holder.andreyam.ru

import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        upload(app, bucket, "u1", 1, id, 1, false)
        upload(app, bucket, "u1", 1, id, 1, true)
        val dao = CardsDao(app, AppConstants.personalDbName)
        dao.setVerticalFlag(id.toString(), 1)
        val pages = main.findViewById<ViewPager>(R.id.viewpager).adapter

        val intent = Intent(app, CardViewActivity::class.java).putExtra(AppConstants.cardIdKey, id.toString())
            .putExtra(AppConstants.childNameKey, "u1/group_1/cid_${id}_fid_1.jpg")
        val view = Robolectric.buildActivity(CardViewActivity::class.java, intent).setup().get()
        idle()
        shadowOf(view).clickMenuItem(R.id.menu_crop_rotate_right)
        view.findViewById<View>(R.id.fabSaveRotation).performClick()
        val front = File(bucket, "u1/group_1/cid_${id}_fid_1.jpg")
        val back = File(bucket, "u1/group_1/cid_${id}_fid_1_back.jpg")
        for (i in 0 until 100) { idle(); if (leftIsBlue(front) && leftIsBlue(back)) break; Thread.sleep(20) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        println("${leftIsBlue(front)} ${leftIsBlue(back)} ${bucket.walk().toList()}")
        assertTrue(leftIsBlue(front) && leftIsBlue(back))
        assertFalse(dao.isVerticalFlagSet(id.toString()))
        assertNotSame(pages, main.findViewById<ViewPager>(R.id.viewpager).adapter)
        assertTrue(view.isFinishing)
    }
}

package business.card.holder.andreyam.ru

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun firstLaunchSeedsDatabasesShowsIntroAndStartOpensMainWithDemoCard() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertNotNull(launch.findViewById<View>(R.id.viewPagerCustom))
        val deadline = System.currentTimeMillis() + 5000
        while (CardsDao(launch, AppConstants.personalDbName).countCards() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        for (db in listOf(AppConstants.workDbName, AppConstants.personalDbName)) {
            val dao = CardsDao(launch, db)
            assertEquals(4, dao.getCategoryList("1").size)
            assertEquals(6, dao.socialNetworks.size)
            assertEquals(1, dao.countCards())
        }

        launch.findViewById<View>(R.id.btn_start).performClick()
        val main = Robolectric.buildActivity(MainViewActivity::class.java,
                shadowOf(launch).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.card_list_rv)
        assertEquals(1, list.adapter!!.itemCount)
    }
}

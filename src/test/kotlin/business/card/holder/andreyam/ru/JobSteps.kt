/*
 * Shared steps for tests that begin at the launch screen. firstLaunch builds LaunchActivity and
 * polls until the seeding thread has written the demo card. pressStart taps a launch button and
 * builds MainViewActivity from the intent the launch screen started. The drawer helpers find the
 * outermost DrawerLayout around the view pager and open or close it with no animation, running the
 * looper afterwards.
 */
package business.card.holder.andreyam.ru

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Steps the first-launch, main-screen and tips tests share (settle: SearchTest).

/** A fresh install's launch, run until the seeding thread has put the demo card in both databases. */
fun firstLaunch(): LaunchActivity {
    val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    // A five-second limit; if the seed never lands, the loop ends anyway and the caller's own
    // assertions fail.
    val deadline = System.currentTimeMillis() + 5000
    while (CardsDao(launch, AppConstants.personalDbName).countCards() == 0 && System.currentTimeMillis() < deadline) {
        // The looper is run and the test thread sleeps, so both main-thread posts and the
        // background seeding get time to progress.
        settle(20)
        Thread.sleep(20)
    }
    return launch
}

/** Presses Start (or Sign-in) on the launch screen and opens the main screen it asks for. */
fun pressStart(launch: LaunchActivity, button: Int = R.id.btn_start): MainViewActivity {
    launch.findViewById<View>(button).performClick()
    // nextStartedActivity takes the started intent off the queue, so a second call would not see
    // it again.
    val main = Robolectric.buildActivity(MainViewActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
    settle(400)
    return main
}

/** The drawer in use: each build wraps the former one, so the outermost. */
fun drawer(main: MainViewActivity) =
    generateSequence(main.findViewById<View>(R.id.viewpager)) { it.parent as? View }.last { it is DrawerLayout } as DrawerLayout

/** Ends the drawer's closing slide, whose frames Robolectric does not draw. */
fun drawerClosed(main: MainViewActivity) = drawer(main).closeDrawer(GravityCompat.START, false).also { settle(400) }

/** Opens the drawer and gives its rows. */
fun openDrawer(main: MainViewActivity): RecyclerView {
    val drawer = drawer(main)
    drawer.openDrawer(GravityCompat.START, false)
    settle(400)
    // The rows are looked up under the drawer's second child; the first child holds the screen's
    // content.
    return drawer.getChildAt(1).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view)
}

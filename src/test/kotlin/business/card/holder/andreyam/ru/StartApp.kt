/*
 * Walks a fresh install from the launch screen to the main screen's open drawer, printing each
 * screen's shown text and drawing its decor view into a PNG file. It has its own settle, which
 * polls a condition with real sleeps between looper runs so that background seeding can finish,
 * unlike the timed settle the other tests share. The native graphics mode and the fixed screen
 * qualifiers give the pictures real pixels and a fixed size.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of starting the app (not in the default test run): mvn -q test -Dtest=StartApp.
 * A fresh install starts at the launcher activity; each screen's visible text is printed and a
 * screenshot written to target/screenshots/; the intro is skipped, then Start is pressed and the main screen shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Waits until seeding has written the demo card, or for at most two seconds.
        settle { CardsDao(launch, AppConstants.personalDbName).countCards() > 0 }
        show(launch, "launch")
        launch.findViewById<View>(R.id.tvSkipCustom).performClick()
        // A condition of false never holds, so this always runs the looper for the full two
        // seconds.
        settle { false }
        show(launch, "launch-skipped")

        launch.findViewById<View>(R.id.btn_start).performClick()
        val main = Robolectric.buildActivity(MainViewActivity::class.java,
                shadowOf(launch).nextStartedActivity).setup().get()
        settle { false }
        show(main, "main")
        openDrawer(main)
        show(main, "drawer")
    }

    /** Runs the main looper until the condition holds or two seconds have passed. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 2000
        // The body runs at least once, so the looper is idled even when the condition already
        // holds.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (!done() && System.currentTimeMillis() < deadline)
        // One last idle flushes whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        println("== $name screen (${activity.javaClass.simpleName})")
        texts(decor).forEach { println("  $it") }
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory the test runs in.
        val png = File("target/screenshots/$name.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot -> ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // isShown drops hidden views and their whole subtrees, and blank texts are dropped too, so
        // only what a user would see is printed.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

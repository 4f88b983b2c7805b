/*
 * Checks three UI helpers. NetworkChecker reads transports from the ConnectivityManager's
 * networks. BaseActivity derives its database name and app bar colour from the current group id.
 * GlideHelper decodes a file into an ImageView through the app's Glide module. The network test
 * rebuilds connectivity state with Robolectric shadows before constructing each checker.
 */
package app.imageutil

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/**
 * An empty subclass gives Robolectric a BaseActivity to build and start.
 */
class GroupActivity : BaseActivity()

@RunWith(RobolectricTestRunner::class)
class UiLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun networkCheckerAnswersByTransportOfAnyNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With every network removed, no Wi-Fi transport can be found, so the check is false.
        shadowOf(cm).clearAllNetworks()
        assertFalse(NetworkChecker(app).isWifiConnected)

        // The network is registered as connected, and its capabilities carry the Wi-Fi transport
        // that the checker looks for.
        val wifi = ShadowNetwork.newInstance(1)
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(wifi, caps)

        val checker = NetworkChecker(app)
        assertTrue(checker.isWifiConnected)
        // Only the Wi-Fi transport was added, so the mobile check stays false.
        assertFalse(checker.isMobileConnected)
    }

    @Test
    fun groupPicksDatabaseAndAppBarColour() {
        val activity = Robolectric.buildActivity(GroupActivity::class.java).setup().get()
        assertEquals(AppConstants.personalDbName, activity.actDbName)
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryPersonal), activity.appBarColor)
        // Changing actGroupId after start changes both values, so they are worked out on each read
        // rather than fixed at creation.
        activity.actGroupId = 0
        assertEquals(AppConstants.workDbName, activity.actDbName)
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), activity.appBarColor)
    }

    @Test
    fun glideHelperLoadsAFileIntoAnImageView() {
        val activity = Robolectric.buildActivity(GroupActivity::class.java).setup().get()
        val file = File(app.filesDir, "card.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageView(activity)
        GlideHelper.with(activity).load(file).override(8, 8).into(view)
        // Glide decodes off the main thread and posts the result back. The loop therefore idles
        // the looper for up to 10 seconds until a drawable appears.
        val deadline = System.currentTimeMillis() + 10_000
        while (view.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(view.drawable)
    }
}

/*
 * Robolectric tests of OfflineModeActivity and FirebaseDownloadService. The download button checks
 * the active network: Wi-Fi starts the service at once, mobile data asks first, and no network
 * only shows a message. The service copies each card image from the signed-in user's storage
 * folder into per-group folders under the external files directory, then posts one notification
 * with its outcome. Only after a download does the offline switch become enabled; clicking it
 * stores "offlineMode" and restarts through LaunchActivity. Services are not run by Robolectric,
 * so each test builds the service from the started intent and drives its lifecycle by hand.
 */
package business.card.holder.andreyam.ru.preferences

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.model.SearchCard
import business.card.holder.andreyam.ru.LaunchActivity
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.firebase.FirebaseDownloadService
import com.afollestad.materialdialogs.WhichButton
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val appPrefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    @After
    fun reset() = signOut()

    /** The one network is wifi or mobile; null: none. */
    private fun network(transport: Int?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).clearAllNetworks()
        if (transport == null) return
        val network = ShadowNetwork.newInstance(1)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (transport == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE,
            0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(network, caps)
    }

    private fun tapDownload(): OfflineModeActivity {
        val activity = Robolectric.buildActivity(OfflineModeActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnDownloadData).performClick()
        idle()
        return activity
    }

    @Test
    fun imagesDownloadedOnWifiThenTheSwitchStoresTheModeAndRestarts() {
        val bucket = File(app.cacheDir, "bucket")
        signIn(bucket)
        val expected = mutableListOf<String>()
        // Group 0 is the work database and group 1 the personal one; take(group + 1) gives group 0
        // a front image only and group 1 a front and a back. With id 1: group_0/cid_1_fid_5.jpg,
        // group_1/cid_1_fid_5.jpg and group_1/cid_1_fid_5_back.jpg.
        for ((group, db) in listOf(0 to AppConstants.workDbName, 1 to AppConstants.personalDbName)) {
            val card = SearchCard()
            card.name = "N$group"
            card.cardId = 5
            val id = CardsDao(app, db).insertCard(card)
            for (name in listOf("cid_${id}_fid_5.jpg", "cid_${id}_fid_5_back.jpg").take(group + 1)) {
                expected += "group_$group/$name"
                // Each file holds its own relative path, so a copy can later be checked by content
                // alone.
                File(bucket, "u1/" + expected.last()).apply { parentFile!!.mkdirs() }.writeText(expected.last())
            }
        }
        appPrefs.edit().putLong("uploadTimerStep", 30).commit()
        network(NetworkCapabilities.TRANSPORT_WIFI)

        val activity = tapDownload()
        // While downloading, the switch is disabled and the progress bar shown.
        assertFalse(activity.findViewById<SwitchCompat>(R.id.switchOfflineMode).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.downloadProgressBar).visibility)
        // onCreate then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(FirebaseDownloadService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls up to 10 s (500 × 20 ms), idling each round so results posted to the main looper
        // can run.
        for (i in 0 until 500) if (notifications.allNotifications.isEmpty()) { Thread.sleep(20); idle() }
        idle()
        // "android.bigText" is Notification.EXTRA_BIG_TEXT; single() also fails if more than one
        // notification was posted.
        assertEquals(app.getString(R.string.download_success_msg), notifications.allNotifications.single().extras.getCharSequence("android.bigText"))
        val dir = app.getExternalFilesDir(null)!!
        // Keeps only the paths whose copy holds the same text, so any missing or wrong file breaks
        // the equality.
        assertEquals(expected, expected.filter { File(dir, it).readText() == it })  // storage copied into the group folders

        // A fresh activity reads the finished download and enables the switch.
        val again = Robolectric.buildActivity(OfflineModeActivity::class.java).setup().get()
        val switch = again.findViewById<SwitchCompat>(R.id.switchOfflineMode)
        assertTrue(switch.isEnabled)
        switch.performClick()
        assertTrue(appPrefs.getBoolean("offlineMode", false))
        assertTrue(again.isFinishing)
        assertEquals(LaunchActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFrontImageMissingFromTheCloudIsCountedInTheNotification() {
        signIn(File(app.cacheDir, "bucket"))
        // Only the work card exists, and no image file is written to storage, so its front image
        // is missing.
        CardsDao(app, AppConstants.workDbName).insertCard(SearchCard().apply { name = "N"; cardId = 5 })
        appPrefs.edit().putLong("uploadTimerStep", 30).commit()
        Robolectric.buildService(FirebaseDownloadService::class.java).create().startCommand(0, 1)
        Thread.sleep(1000)  // the timer has started every download; their outcomes wait for the main looper
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (i in 0 until 500) if (notifications.allNotifications.isEmpty()) { Thread.sleep(20); idle() }
        // The error text plus the count: one missing front image gives the string followed by "1".
        assertEquals(app.getString(R.string.offline_days_error) + 1, notifications.allNotifications.single().extras.getCharSequence("android.bigText"))
    }

    @Test
    fun mobileDataAsksFirstAndNoNetworkOnlyTells() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        var activity = tapDownload()
        // On mobile data nothing starts until the dialog is answered.
        assertNull(shadowOf(activity).nextStartedService)
        answer(WhichButton.POSITIVE)  // Continue
        assertEquals(FirebaseDownloadService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        appPrefs.edit().clear().commit()
        network(null)
        activity = tapDownload()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts(com.afollestad.materialdialogs.R.id.md_text_message)
            .single().endsWith(app.getString(R.string.text_no_internet)))
        answer(WhichButton.POSITIVE)
        // The no-network dialog only informs; its positive button starts nothing.
        assertNull(shadowOf(activity).nextStartedService)
    }
}

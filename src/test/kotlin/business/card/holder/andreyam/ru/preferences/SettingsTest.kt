/*
 * Robolectric tests of SettingsActivity and its SettingsFragment. open() builds the screen and
 * fetches the fragment from containerSettings; leave() presses back and runs the upload service
 * started by that, because Robolectric does not. The first test checks default summaries, a list
 * preference, the editor screens, the dark-mode restart and the upload of the default preferences
 * file. The second shows that without "userBucketExist" the sync entries are absent and leaving
 * uploads nothing.
 */
package business.card.holder.andreyam.ru.preferences

import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.settings.SettingsFragment
import business.card.holder.andreyam.ru.LaunchActivity
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.async.SettingsUploadService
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bucket = File(app.cacheDir, "bucket")

    @After
    fun reset() = signOut()

    private fun open(): Pair<SettingsActivity, SettingsFragment> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.containerSettings) as SettingsFragment
    }

    /** Leaving settings starts the upload service; it is run here as the system would. */
    private fun leave(activity: SettingsActivity) {
        activity.onBackPressed()
        Robolectric.buildService(SettingsUploadService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        idle()
    }

    @Test
    fun settingsShowStoreOpenEditorsRestartDarkAndUpload() {
        // "userBucketExist" is what makes the cloud-sync entry appear (compare the second test),
        // and "offlineMode" gives it the "Offline mode is on" summary.
        app.getSharedPreferences("app_preferences", 0).edit().putInt("userBucketExist", 1).putBoolean("offlineMode", true).commit()
        val (activity, fragment) = open()
        fun pref(key: Int) = fragment.findPreference<Preference>(activity.getString(key))!!
        // Summaries in key order, as shown when no setting has been changed yet.
        assertEquals(listOf("Both groups", "70", "Slide up", "Standard", "Standard", "Standard", "Off", "Offline mode is on"),
            listOf(R.string.key_default_main_tab, R.string.key_img_quality_explanation, R.string.key_card_view_transition,
                R.string.key_list_screen_buttons, R.string.key_card_layout, R.string.key_card_style, R.string.key_night_mode_auto,
                R.string.key_cloud_sync_settings).map { pref(it).summary.toString() })

        // groups shown: "Work cards" from the list dialog, stored where the main screen reads it (0x7f0f0171)
        pref(R.string.key_default_main_tab).performClick()
        idle()
        // The tag is the one androidx.preference uses for a preference's dialog fragment.
        val list = fragment.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        (list.dialog as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("Work cards", pref(R.string.key_default_main_tab).summary)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("0", prefs.getString(app.getString(0x7f0f0171), null))

        // Each click must start exactly its paired screen, taken from the queue in order.
        for ((key, screen) in listOf(R.string.key_rename_tags to TagsEditorActivity::class.java,
                R.string.key_list_card_fields_editor to CategoryEditorActivity::class.java,
                R.string.key_cloud_sync_settings to OfflineModeActivity::class.java)) {
            pref(key).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        // The switch stores "pref_dark_theme", finishes and restarts through LaunchActivity; 300
        // ms of virtual time lets that happen.
        pref(R.string.key_day_night_mode).performClick()
        idle(300)
        assertTrue(prefs.getBoolean("pref_dark_theme", false))
        assertTrue(activity.isFinishing)
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val (again, _) = open()
        val light = TypedValue()
        again.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true)
        // isLightTheme resolving to 0 shows the reopened screen uses a dark theme.
        assertEquals(0, light.data)

        signIn(bucket)
        leave(again)
        // The default SharedPreferences file; the upload must copy it verbatim to
        // u1/default_preferences.xml.
        val local = File(app.applicationInfo.dataDir, "shared_prefs/${app.packageName}_preferences.xml")
        assertEquals(local.readText(), File(bucket, "u1/default_preferences.xml").readText())
    }

    @Test
    fun withoutCloudAccountSyncIsHiddenAndNothingUploads() {
        val (activity, fragment) = open()
        assertNull(fragment.findPreference<Preference>(activity.getString(R.string.key_cloud_sync_settings)))
        assertNull(fragment.findPreference<Preference>(activity.getString(R.string.key_sync_type)))
        // The folder is set but no one signs in, so the folder's absence after leaving proves
        // nothing was uploaded.
        com.google.firebase.storage.FirebaseStorage.localRoot = bucket
        leave(activity)
        assertFalse(bucket.exists())
    }
}

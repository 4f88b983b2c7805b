/*
 * Lets the user download data for offline use and switch offline mode on or off, restarting the
 * app after each switch. A tap on the download button goes through downloadDataClick: on Wi-Fi it
 * calls startDownload at once, on mobile data it asks for confirmation first, and with no
 * connection it only shows a message. startDownload sets the "downloadForOfflineModeProcessed"
 * flag, shows the progress bar, starts FirebaseDownloadService and closes the screen when its
 * snackbar is dismissed. onCreate reads the shared preferences to choose between showing the
 * download button, with progress if that flag is set, or hiding it and enabling the switch.
 */
package business.card.holder.andreyam.ru.preferences

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.cardholder.util.CardUtils
import app.imageutil.BaseActivity
import app.imageutil.NetworkChecker
import app.imageutil.applyExitTransition
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.firebase.FirebaseDownloadService
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable

class OfflineModeActivity : BaseActivity() {

    fun downloadDataClick(v: View) {
        // Once startDownload has set this flag, later taps return here; nothing in this class
        // clears it.
        if (getSharedPref().getBoolean("downloadForOfflineModeProcessed", false))
            return

        // Wi-Fi is checked first, so the mobile warning shows only when Wi-Fi is not reported; the
        // last branch runs when neither is reported.
        if (NetworkChecker(this).isWifiConnected) {
            startDownload()
        } else if (NetworkChecker(this).isMobileConnected) {
            // The warning joins three strings, with a line break only before the last one.
            val message = this.getString(R.string.download_data_warning) + this.getString(R.string.text_wifi_warning_full) + "\n" + this.getString(R.string.text_use_internet_warning)

            val dialog: MaterialDialog = MaterialDialog(this).also {
                    it.title(R.string.attention)
                    it.message(text = message)
                    // The download starts only from the positive button; the negative button just
                    // closes the dialog.
                    it.positiveButton(R.string.text_continue) {
                        startDownload()
                    }
                    it.negativeButton(R.string.cancel)
                }
                dialog.show()
        } else {
            // No flag is written on this path, so the user can tap again once a connection is
            // back.
            val message = this.getString(R.string.download_data_warning)
            val dialog: MaterialDialog
            dialog = MaterialDialog(this)
            dialog.message(text = message + this.getString(R.string.text_no_internet))
            dialog.positiveButton(R.string.ok)
            dialog.show()
        }
    }

    // Closes the open screens and starts the app again from its launch intent
    fun restartApp() {
        val restartIntent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
        restartIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // This screen finishes first; the other two are reached through weak references, and a
        // null or cleared reference is skipped by the safe calls.
        finish()
        try {
            SettingsActivity.instance?.get()?.finish()
            MainViewActivity.activityRef?.get()?.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        startActivity(restartIntent)
    }

    fun startDownload() {
        // The flag is saved before the service starts, so reopening this screen shows the progress
        // bar (see onCreate) and ignores further taps.
        getSharedPref().edit().putBoolean("downloadForOfflineModeProcessed", true).apply()
        val progress = findViewById<ProgressBar>(R.id.downloadProgressBar)
        progress.visibility = View.VISIBLE

        val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.offlineModeContainer), this@OfflineModeActivity.getString(R.string.text_downloading_data), Snackbar.LENGTH_LONG)
        // onDismissed runs after the long timeout or a swipe and closes this screen; the download
        // itself runs in the service.
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                super.onDismissed(transientBottomBar, event)
                this@OfflineModeActivity.finish()
            }
        })
        snackbar.show()
        this.startService(Intent(this, FirebaseDownloadService::class.java))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        applyExitTransition(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_offlinemode)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(this.getAppBarColor())
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)



        // This is the same switch view that is looked up again inside the first branch below.
        val offlineSwitch = findViewById<SwitchCompat>(R.id.switchOfflineMode)

        val iconCloudOff = IconicsDrawable(this, CommunityMaterial.Icon.cmd_cloud_off_outline).apply {
            sizeDp(24)
            color(CardUtils.getToolbarColor(this@OfflineModeActivity))
        }
        findViewById<ImageView>(R.id.imgOfflineMode).setImageDrawable(iconCloudOff)


        // In this code the switch is enabled only on this branch, where the download button is
        // hidden.
        if (getSharedPref().getBoolean("downloadForOfflineMode", false)) {
            val button: FrameLayout = findViewById(R.id.btnDownloadData)
            button.visibility = View.GONE
            val offlineSwitch = findViewById<SwitchCompat>(R.id.switchOfflineMode)
            offlineSwitch.isEnabled = true

        } else {
            if (getSharedPref().getBoolean("downloadForOfflineModeProcessed", false)) {
                val progress = findViewById<ProgressBar>(R.id.downloadProgressBar)
                progress.visibility = View.VISIBLE
            }
            val iconCloudDownload = IconicsDrawable(this, CommunityMaterial.Icon.cmd_cloud_download).apply {
                sizeDp(24)
                color(CardUtils.getToolbarColor(this@OfflineModeActivity))
            }
            findViewById<ImageView>(R.id.imgDownloadData).setImageDrawable(iconCloudDownload)
        }


        // The switch shows the saved "offlineMode" value, false if it was never saved.
        offlineSwitch.isChecked = getSharedPref().getBoolean("offlineMode", false)
        offlineSwitch.setOnClickListener {
            // By the time the click listener runs, isChecked already holds the new state; it is
            // saved before the restart, and the two branches differ only in the toast text.
            getSharedPref().edit().putBoolean("offlineMode", offlineSwitch.isChecked).apply()
            if (offlineSwitch.isChecked) {
                Toast.makeText(this@OfflineModeActivity, this@OfflineModeActivity.getString(R.string.text_work_in_offline_mode_warning), Toast.LENGTH_LONG).show()
                restartApp()
            } else {
                Toast.makeText(this@OfflineModeActivity, this@OfflineModeActivity.getString(R.string.text_work_in_online_mode_warning), Toast.LENGTH_LONG).show()
                restartApp()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The home arrow goes through onBackPressed so the exit transition is applied here
            // too.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Downloads front and back card images from Firebase Storage into the group_0 and group_1 folders
 * of app-specific external storage, then posts a notification summarising the result and stops.
 * onCreate prepares the folders, the user id, the storage root and the tick length. onStartCommand
 * runs downloadPrimaryGroup over the work database's cards, and its timer hands over to
 * downloadSecondaryGroup for the personal database. Each tick calls downloadCardImages for one
 * card, which records the front download and the back URL lookup in downloads; after the last
 * card, Tasks.whenAllComplete waits for those tasks before showDownloadNotification reports
 * failureCount and stops the service.
 */
package business.card.holder.andreyam.ru.firebase

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.imageutil.NetworkChecker
import app.imageutil.NotificationHelper
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.preferences.OfflineModeActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File
import java.util.Timer
import java.util.TimerTask

class FirebaseDownloadService : Service() {

    private lateinit var sharedPref : SharedPreferences
    private lateinit var appContext : Context
    private lateinit var groupDir0 : String
    private lateinit var groupDir1 : String
    private var auth: FirebaseAuth? = null
    private var userId: String? = null
    private var storageRef: StorageReference? = null

    private var timer = Timer()

    private fun getTimer(): Timer {
        return timer
    }

    private var timerPeriod : Long = 1500
    /**
     * Counts failed front downloads only; back download failures go to FailureLogger and are not
     * counted.
     */
    private var failureCount : Int = 0
    // The front downloads and back lookups started so far; the notification waits for them.
    private val downloads = ArrayList<Task<*>>()


    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
        sharedPref = this.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        // getExternalFilesDir returns null when shared storage is unavailable, and the group
        // folder fields then stay uninitialized.
        val packageDir = getExternalFilesDir(null)?.path

        if (packageDir == null) {
            this.stopSelf() // ERROR
        } else {
            groupDir0 = packageDir + "/group_0"
            groupDir1 = packageDir + "/group_1"
            // A folder is created only when no directory already exists at that path.
            if (!File(groupDir0).isDirectory && !File(groupDir0).mkdir()) this.stopSelf()            // ERROR
            if (!File(groupDir1).isDirectory && !File(groupDir1).mkdir()) this.stopSelf()            // ERROR
        }

        auth = FirebaseAuth.getInstance()
        userId = auth?.currentUser?.uid
        storageRef = FirebaseStorage.getInstance().reference

        // set timer period
        // for download use the same step as for upload
        timerPeriod = sharedPref.getLong("uploadTimerStep", 1500)

        val networkChecker = NetworkChecker(appContext)
        // On Wi-Fi the step shrinks by a third, so the default 1500 ms becomes 1000 ms between
        // cards.
        if (networkChecker.isWifiConnected) timerPeriod = (timerPeriod / 1.5).toLong()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Without external storage onCreate stopped the service before the group folders were set
        if (!::groupDir1.isInitialized) return super.onStartCommand(intent, flags, startId)
        downloadPrimaryGroup()

        return super.onStartCommand(intent, flags, startId)
    }

    private fun downloadPrimaryGroup() {

        val dbName: String = AppConstants.workDbName
        val cardsDao = CardsDao(appContext, dbName)
        val cards = cardsDao.allCards
        if (cards.size == 0) {
            downloadSecondaryGroup()
            return
        }

        var taskCounter = 0
        // One card per tick, starting at once: with two cards, downloads start at 0 ms and at
        // timerPeriod ms, then taskCounter reaches 2 and the work timer is cancelled.
        timer.schedule(object : TimerTask() {
            override fun run() {

                val cid = cards[taskCounter].id
                val fid = cards[taskCounter].cardId
                downloadCardImages(0, cid, fid)


                // find the next card
                taskCounter++
                // when finish all the tasks - cancel the timer
                if (taskCounter == cards.size) {
                    // Cancelled before downloadSecondaryGroup replaces the timer field; in the
                    // other order getTimer would return the new Timer.
                    getTimer().cancel()
                    downloadSecondaryGroup()
                }

            } //  end of run
        }, 0, timerPeriod) // end of timer.schedule
    }

    /**
     * Reached only from the whenAllComplete callbacks in downloadSecondaryGroup, so it runs after
     * the awaited tasks have finished, and it ends the service with stopSelf.
     */
    private fun showDownloadNotification() {

        val notificationHelper = NotificationHelper(this, false)
        val builder = notificationHelper.createNotificationBuilder("Download", getString(R.string.offline_mode_days))

        // change notification color for night mode
        val p = PreferenceManager.getDefaultSharedPreferences(this)
        // The colour follows the pref_dark_theme switch in the default preferences, not the system
        // night mode.
        val isDarkTheme = p.getBoolean("pref_dark_theme", false)

        var notificationColor : Int = if (isDarkTheme)
            ContextCompat.getColor(appContext, R.color.android_green_night)
        else
            ContextCompat.getColor(appContext, R.color.android_green)


        builder.setLargeIcon(BitmapFactory.decodeResource(appContext.resources,
            R.drawable.download_icon))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setColor(notificationColor)
        builder.setVibrate(LongArray(0))


        val intent = Intent(this, OfflineModeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs; tapping
        // the notification opens OfflineModeActivity in a fresh task.
        val popReturn = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT)


        // For example, two failed front downloads append 2 to the error text, and the accent
        // colour turns red instead of green.
        if (failureCount == 0) {
            // success notification ( enable off-line mode )
            val bigContentText = getString(R.string.download_success_msg)
            builder.setContentTitle(getString(R.string.offline_days_title))
            builder.setContentText("")
            builder.setContentIntent(popReturn)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(bigContentText)
            builder.setStyle(style)

        } else {
            // an error occurred
            val bigContentText = getString(R.string.offline_days_error) + failureCount
            builder.setContentTitle(getString(R.string.offline_days_title))
            builder.setContentText("")
            builder.setContentIntent(popReturn)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(bigContentText)
            builder.setStyle(style)
            builder.setColor(ContextCompat.getColor(appContext, R.color.value_red))
        }

        // Both flags are written whether or not downloads failed: downloadForOfflineMode is set to
        // true and downloadForOfflineModeProcessed to false.
        getSharedPreferences("app_preferences", MODE_PRIVATE).edit()
            .putBoolean("downloadForOfflineMode", true).apply()
        getSharedPreferences("app_preferences", MODE_PRIVATE).edit()
            .putBoolean("downloadForOfflineModeProcessed", false).apply()

        notificationHelper.showNotification(9001, builder)

        this.stopSelf() // finish
    }


    private fun downloadSecondaryGroup() {

        val dbName : String = AppConstants.personalDbName
        val cardsDao = CardsDao(appContext, dbName)
        val cards = cardsDao.allCards
        if (cards.size == 0) {
            // With no personal cards it waits for whatever the work pass queued; an empty list
            // completes at once.
            Tasks.whenAllComplete(downloads).addOnCompleteListener {
                showDownloadNotification()
            }
            return
        }

        var taskCounter = 0
        timer = Timer()
        // Same tick loop as the work pass, but on a new Timer that starts 1000 ms after scheduling
        // and uses group 1.
        timer.schedule(object : TimerTask() {
            override fun run() {

                val cid = cards[taskCounter].id
                val fid = cards[taskCounter].cardId
                downloadCardImages(1, cid, fid)


                // find the next card
                taskCounter++
                // when finish all the tasks - cancel the timer
                if (taskCounter == cards.size) {
                    getTimer().cancel()
                    // Called on the timer thread right after the last card's tasks were added, so
                    // the list holds every front download and back lookup that both passes queued.
                    Tasks.whenAllComplete(downloads).addOnCompleteListener {
                        showDownloadNotification()
                    }
                }

            } //  end of run
        }, 1000, timerPeriod) // end of timer.schedule
    }







    private fun buildBackFileName(cid: Long, fid: Int) =
        "cid_" + cid + "_" + "fid_" + fid + "_" + "back" + ".jpg"

    /**
     * For cid 12 and fid 5 the front file is cid_12_fid_5.jpg and the back file is
     * cid_12_fid_5_back.jpg.
     */
    private fun buildFileName(cid: Long, fid: Int) =
        "cid_" + cid + "_" + "fid_" + fid + ".jpg"

    private fun downloadCardImages(group: Int, cid: Long, fid: Int) {

        // fid 0 returns before any storage call, so such cards add nothing to downloads.
        if (fid.toString() == "0") return

        val fileName = buildFileName(cid, fid)
        val backFileName = buildBackFileName(cid, fid)

        // download front image
        val frontFilePath = "$userId/group_$group/$fileName"
        val frontFileRef = storageRef?.child(frontFilePath)

        val localFilePath = if (group == 0) "$groupDir0/$fileName" else "$groupDir1/$fileName"
        // The storage path and the local path share the file name; for example,
        // <uid>/group_0/cid_12_fid_5.jpg is saved as group_0/cid_12_fid_5.jpg in external files.
        frontFileRef?.getFile(File(localFilePath))
            ?.also { downloads.add(it) }
            ?.addOnSuccessListener(DownloadSuccessListener(fileName))
            ?.addOnFailureListener { exception ->
                Log.i("MyLog", fileName + " - OnFailureListener  : msg - " + exception.message + " \n exception.cause - " + exception.cause)
                failureCount += 1
            }


        // download back image
        val backFilePath = "$userId/group_$group/$backFileName"
        val backFileRef = storageRef?.child(backFilePath)

        // The downloadUrl lookup acts as an existence check: the back file is fetched only if the
        // lookup succeeds, and that fetch starts inside this listener.
        backFileRef?.downloadUrl?.addOnSuccessListener {

            val backLocalFilePath = if (group == 0) "$groupDir0/$backFileName" else "$groupDir1/$backFileName"
            // This download task is not added to downloads, so the notification does not wait for
            // it, and a failure is only logged.
            val backDownloadTask = backFileRef.getFile(File(backLocalFilePath))
            backDownloadTask.addOnSuccessListener(DownloadSuccessListener(backFileName))
            backDownloadTask.addOnFailureListener(FailureLogger)

        }?.also { downloads.add(it) }
    }



}

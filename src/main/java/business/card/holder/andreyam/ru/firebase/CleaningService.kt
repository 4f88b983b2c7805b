/*
 * Walks the cards in the work database and then the personal database. For each card with a
 * nonzero cardId it asks Firebase Storage for the metadata of the card's back image, so that
 * CleanupMetadataListener can delete that file when it is empty. Cards are visited one per tick,
 * 1500 ms apart, on java.util.Timer threads; the first pass cancels its timer and hands over to
 * the second, which builds a fresh Timer in the shared field. When the second pass ends, or when
 * the personal database is empty, finishCleaning sets "cleaning complete" in app_preferences and
 * stops the service.
 */
package business.card.holder.andreyam.ru.firebase

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.util.Timer
import java.util.TimerTask

class CleaningService : Service() {

    private lateinit var sharedPref: SharedPreferences
    private lateinit var appContext: Context

    private var auth: FirebaseAuth? = null
    private var userId: String? = null
    private var storageRef: StorageReference? = null

    /**
     * Reassigned by scheduleSecondaryCleanup, so getTimer returns whichever Timer is currently
     * stored.
     */
    private var timer = Timer()
    private var timerPeriod : Long = 1500

    private fun getTimer(): Timer {
        return timer
    }

    private fun finishCleaning() {

        Log.i("MyLog", "stopService: cleaning complete")

        // The metadata lookups and deletions started by deleteCardImage run asynchronously and may
        // still be pending when this flag is written.
        sharedPref.edit().putBoolean("cleaning complete", true).apply()
        this.stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
        sharedPref = this.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        auth = FirebaseAuth.getInstance()
        userId = auth?.currentUser?.uid
        storageRef = FirebaseStorage.getInstance().reference
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.i("MyLog", "onStartCommand: cleaning started")

        scheduleInitialCleanup()

        return super.onStartCommand(intent, flags, startId)
    }

    private fun scheduleInitialCleanup() {

        val dbName : String = AppConstants.workDbName
        val cardsDao = CardsDao(appContext, dbName)
        val cards = cardsDao.allCards
        if (cards.size == 0) {
            scheduleSecondaryCleanup()
            return
        }

        var taskCounter = 0
        // Runs at 0, 1500 and 3000 ms for three cards; the third run raises taskCounter to 3,
        // which equals cards.size, so the timer is cancelled after exactly three calls.
        timer.schedule(object : TimerTask() {
            override fun run() {

                try {
                    val cid = cards[taskCounter].id
                    val fid = cards[taskCounter].cardId
                    deleteCardImage(0, cid, fid)

                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }


                // find the next card
                taskCounter++
                // when finish all the tasks - cancel the timer
                if (taskCounter == cards.size) {
                    // Cancelled before scheduleSecondaryCleanup replaces the timer field; in the
                    // other order getTimer would return the new Timer and cancel the second pass.
                    getTimer().cancel()
                    scheduleSecondaryCleanup()
                }

            } //  end of run
        }, 0, timerPeriod) // end of timer.schedule
    }

    private fun scheduleSecondaryCleanup() {

        val dbName : String = AppConstants.personalDbName
        val cardsDao = CardsDao(appContext, dbName)
        val cards = cardsDao.allCards
        if (cards.size == 0) {
            finishCleaning()
            return
        }

        var taskCounter = 0
        timer = Timer()
        // Same tick loop as the work pass, but it starts 1000 ms after scheduling and uses group 1
        // in the storage path.
        timer.schedule(object : TimerTask() {
            override fun run() {

                try {
                    val cid = cards[taskCounter].id
                    val fid = cards[taskCounter].cardId
                    deleteCardImage(1, cid, fid)

                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }


                // find the next card
                taskCounter++
                // when finish all the tasks - cancel the timer
                if (taskCounter == cards.size) {
                    getTimer().cancel()
                    finishCleaning()
                }

            } //  end of run
        }, 1000, timerPeriod) // end of timer.schedule
    }

    /**
     * For cid 12 and fid 5 this gives cid_12_fid_5_back.jpg.
     */
    private fun buildBackFileName(cid: Long, fid: Int) =
        "cid_" + cid + "_" + "fid_" + fid + "_" + "back" + ".jpg"

    private fun deleteCardImage(group: Int, cid: Long, fid: Int) {

        // Equivalent to fid == 0; such cards are skipped without any storage call.
        if (fid.toString() == "0") return

        val backFileName = buildBackFileName(cid, fid)

        val backFilePath = "$userId/group_$group/$backFileName"
        val backFileRef = storageRef?.child(backFilePath)


        // Only the metadata is fetched here and deletion happens in the listener; a failed lookup
        // has no listener attached and is dropped.
        backFileRef?.metadata?.addOnSuccessListener(CleanupMetadataListener(backFileRef, backFileName))

    }
}

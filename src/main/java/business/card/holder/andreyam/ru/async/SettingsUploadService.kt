/*
 * Backs up the app's default preference file to Firebase Storage for the signed-in user and then
 * stops itself. onCreate captures the user id and storage root once. onStartCommand either stops
 * at once when no user is signed in or calls uploadSettingsFile. That method opens the local XML
 * and streams it to "<uid>/default_preferences.xml", stopping the service from the success or
 * failure listener, or directly when the file cannot be opened.
 */
package business.card.holder.andreyam.ru.async

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File
import java.io.FileInputStream

class SettingsUploadService : Service() {

    private var auth: FirebaseAuth? = null
    private var userId: String? = null
    private var storageRef: StorageReference? = null


    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        auth = FirebaseAuth.getInstance()
        // Read once here, so onStartCommand sees the user who was signed in when the service was
        // created, not at start time.
        userId = auth?.currentUser?.uid
        storageRef = FirebaseStorage.getInstance().reference
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Without a signed-in user the service stops at once and uploads nothing.
        if (userId == null) {
            finish()

        } else {
            uploadSettingsFile()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun uploadSettingsFile() {

        val packageName = baseContext.packageName
        // Android keeps the default SharedPreferences as <packageName>_preferences.xml in the
        // shared_prefs folder of the app data directory.
        val settingsFilePath = "${applicationInfo.dataDir}/shared_prefs/${baseContext.packageName}_preferences.xml"
        val localFile = File(settingsFilePath)
        var stream: FileInputStream? = null

        // A missing or unreadable file leaves stream null, which takes the else branch below and
        // stops the service.
        try {
            stream = FileInputStream(localFile)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        // The remote name is "<uid>/default_preferences.xml".
        val backFileName = "$userId/default_preferences.xml"
        val settingsRef = storageRef?.child(backFileName)


        if (stream != null) {

            if (settingsRef != null) {

                val uploadTask: UploadTask? = settingsRef.putStream(stream)


                uploadTask?.addOnSuccessListener {

                    finish()
                    Log.i("MyLog", "saveSettingsFileToFStorage : Upload success")
                }

                uploadTask?.addOnFailureListener {

                    finish()
                    Log.i("MyLog", "saveSettingsFileToFStorage : Upload failed")
                }
                // putStream reads from the stream while uploading, so it is closed only once the
                // task has finished, whether it succeeded or failed.
                uploadTask?.addOnCompleteListener { stream?.close() }
            }

        } else {
            finish()
            Log.i("MyLog", "saveSettingsFileToFStorage : Upload failed - stream is null")
        }
    }

    private fun finish() {
        this.stopSelf()
    }
}

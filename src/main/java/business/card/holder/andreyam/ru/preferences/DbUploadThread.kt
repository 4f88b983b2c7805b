/*
 * Uploads one local database file to Firebase Storage on a background thread. The storage path is
 * built from the signed-in user's id and a group index, which is chosen by comparing the database
 * name with the work database name. Success and failure are reported to shared listener instances,
 * and the stream is closed once the upload task completes.
 */
package business.card.holder.andreyam.ru.preferences

import business.card.holder.andreyam.ru.MainViewActivity
import app.cardholder.util.AppConstants
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File
import java.io.FileInputStream

class DbUploadThread(private val dbName: String) : Thread() {


    override fun run() {
        val isPersonalGroup = dbName != AppConstants.workDbName


        val dbPath = MainViewActivity.activityRef?.get()?.getDatabasePath(dbName)?.path ?: ""
        var stream: FileInputStream? = null

        // If the file cannot be opened, the exception is printed and stream stays null, so no
        // upload is started.
        try {
            stream = FileInputStream(File(dbPath))
        } catch (e: Exception) {
            e.printStackTrace()
        }



        val auth: FirebaseAuth? = MainViewActivity.auth
        val user: FirebaseUser? = auth?.currentUser
        val userId = user?.uid

        // The work database maps to group_0.db and every other name maps to group_1.db. For
        // example, user id abc with a personal database gives abc/group_1.db.
        val ref = userId+"/group_"+(if (isPersonalGroup) 1 else 0)+".db"
        val storage: FirebaseStorage = FirebaseStorage.getInstance()

        val storageReference: StorageReference = storage.reference.child(ref)

        if (stream != null) {
            val uploadTask: UploadTask = storageReference.putStream(stream)

            uploadTask.addOnSuccessListener(UploadSuccessListener.instance)
            uploadTask.addOnFailureListener(UploadFailureListener.instance)
            // This runs after either success or failure, so the stream is closed in both cases.
            uploadTask.addOnCompleteListener { stream?.close() }

        }
    }

}

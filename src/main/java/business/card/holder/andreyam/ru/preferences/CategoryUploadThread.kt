/*
 * Uploads the dbName database file to Firebase Storage on its own thread, under the signed-in
 * user's uid as group_0.db or group_1.db. The file path comes from the activity held by
 * MainViewActivity.activityRef, and the stream is closed when the task completes.
 */
package business.card.holder.andreyam.ru.preferences

import business.card.holder.andreyam.ru.MainViewActivity

import app.cardholder.util.AppConstants

import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileInputStream

class CategoryUploadThread(private val dbName: String) : Thread() {
    public override fun run() {
        // The work database is stored as group_0, any other database as group_1
        val groupNumber = if (dbName == AppConstants.workDbName) 0 else 1

        // If the activity is gone the path is empty, opening the stream fails, the stream stays
        // null and no upload task is created.
        val path = MainViewActivity.activityRef?.get()?.getDatabasePath(dbName)?.path ?: ""
        var stream: FileInputStream? = null
        try {
            stream = FileInputStream(File(path))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val auth = MainViewActivity.auth
        val uid = auth?.currentUser?.uid
        val uploadRef = FirebaseStorage.getInstance().reference.child(uid + "/group_$groupNumber.db")

        val uploadTask = stream?.let { uploadRef.putStream(it) }
        uploadTask?.addOnSuccessListener(UploadSuccessListener)
            ?.addOnFailureListener(UploadFailureListener)
        uploadTask?.addOnCompleteListener { stream?.close() }
    }
}

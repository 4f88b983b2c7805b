/*
 * Uploads one of two local database files to Firebase Storage on its own thread. A non-zero
 * groupId picks the personal database and 0 picks the work one; either is stored as
 * "<uid>/group_<groupId>.db". If the file cannot be opened, the error is printed and nothing is
 * uploaded. Success and failure are only logged.
 */
package business.card.holder.andreyam.ru

import android.util.Log

import app.cardholder.util.AppConstants

import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileInputStream

class UploadDbThread(private val groupId: Int) : Thread() {
    override fun run() {
        val dbName = if (groupId != 0) {
            AppConstants.personalDbName
        } else {
            AppConstants.workDbName
        }

        // When the main activity is no longer referenced the path is empty, opening fails, and the
        // upload is skipped.
        val fullPath = MainViewActivity.activityRef?.get()?.getDatabasePath(dbName)?.path ?: ""

        var fileStream: FileInputStream? = null

        try {
            val file = File(fullPath)
            fileStream = FileInputStream(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val uid = MainViewActivity.auth?.currentUser?.uid

        val dbStoragePath = "$uid/group_$groupId.db"

        val storage = FirebaseStorage.getInstance()
        val storRef = storage.reference
        val fileRef = storRef.child(dbStoragePath)
        fileStream?.also {
            fileRef.putStream(it).apply {
                addOnSuccessListener {
                    Log.i("MyLog", "uploadDb - Success")
                }
                addOnFailureListener {
                    Log.i("MyLog", "uploadDb - Fail")
                }
                // Closing on completion releases the stream after either outcome.
                addOnCompleteListener { fileStream?.close() }
            }
        }
    }
}

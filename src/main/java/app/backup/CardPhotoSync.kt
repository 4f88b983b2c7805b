/*
 * Shares, deletes and moves the photos of one stored business card, keeping the local card
 * database, image files on external storage and cloud storage in step. Each action loads the card
 * row by the current card id, works out the front and back file names from that id and the card's
 * file id, then acts on local files and on cloud objects under the user's id and group folder. The
 * companion object holds state that every instance shares: loadFileState fills the file paths and
 * flags there, and deleteLocalFiles and moveCardToCategory read them, so loadFileState must run
 * first. Cloud work finishes asynchronously in listeners, and each change ends by uploading the
 * database files on background threads.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import business.card.holder.andreyam.ru.EditCardActivity
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.model.SearchCard as Card
import app.imageutil.BaseActivity
import app.imageutil.showCardUnavailableDialog
import app.imageutil.showStorageUnavailableDialog
import app.cardholder.task.MessageHolder
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import com.google.firebase.storage.UploadTask
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * childName is the cloud storage path of the card's front image. It is used as given for deleting,
 * sharing and moving that image.
 */
class CardPhotoSync(private val activity: BaseActivity, private var initialCardId: String?, private val childName: String) {
    /**
     * Card id used to look up the row and to build file names. It is set once in init and falls
     * back to "1".
     */
    private var cardId: String = "1"
    /**
     * File id part of the image names. Only showCardOptions sets it from the card row, so
     * shareCardImages and downloadCardImages build names with 0 unless showCardOptions ran first.
     */
    private var fileId = 0

    /**
     * Shared by all instances, so two instances working at the same time overwrite each other's
     * paths and flags.
     */
    companion object {
        var offlineMode = false
        /**
         * frontExists and backExists are set by loadFileState and gate deleteLocalFiles;
         * moveCardToCategory clears them when a copy fails.
         */
        var frontExists = false
        var backExists = false
        /**
         * Set by loadFileState, shareCardImages, downloadCardPair and downloadCardImages, and read
         * by deleteCardFromCloud and moveCardToCategory to find the back image in the cloud.
         */
        var backFileName = ""
        var frontFilePath = ""
        var backFilePath = ""
    }

    init {
        // An explicit id wins, then the id saved in preferences, then "1" if the preference value
        // is null.
        cardId = (initialCardId ?: activity.sharedPref.getString(AppConstants.cardIdKey, "1")) ?: "1"

        Log.i("MyLog", "mCardId - $cardId")
    }

    fun onPickCard() {
        showCardPicker()
    }

    /**
     * Picks how to share: directly from local files in offline mode, otherwise through a dialog
     * offering cloud download links or a local download followed by a file share.
     */
    fun showCardOptions() {

        // childName equal to the zero marker means the card has no photo, so there is nothing to
        // share.
        if (childName == AppConstants.zeroString) {
            Toast.makeText(activity, activity.getString(R.string.noPhoto), Toast.LENGTH_LONG).show()
            return
        }

        // The preference is stored in the shared companion flag, which later upload threads also
        // read.
        offlineMode = activity.sharedPref.getBoolean("offlineMode", false)

        val dbName : String = activity.actDbName
        val card: Card? = CardsDao(activity, dbName).getCard(cardId)
        if (card == null) {
            showCardUnavailableDialog(activity)
            return
        }
        // fileId must be set before any file name is built below or in shareCardImages.
        fileId = card.cardId

        if (offlineMode) {
            shareCardImages()
        } else {
            // Without external storage, nothing can be saved locally, so the code falls back to
            // sharing cloud download links.
            val extDirFilesPath = activity.getExtDirFilesPath() ?: run {
                downloadCardPair(card.name)
                return
            }

            // For example, card id "12" and file id 5 give "cid_12_fid_5.jpg" inside
            // "group_<active group>".
            val frontFileName = buildFrontFileName(cardId, fileId)
            val path = extDirFilesPath + "/group_" + activity.actGroupId + "/" + frontFileName
            val file = File(path)
            val exists = file.exists()

            // When the front file is missing locally, the share label adds a note that a download
            // comes first.
            val name: String =
                if (exists)
                    activity.getString(R.string.shareCard)
                else
                    activity.getString(R.string.shareCard) + "  " + activity.getString(R.string.dlg_need_download)

            MaterialDialog(activity).show {
                message(R.string.dlg_card_is_not_available_title)

                // Shares download links from the cloud instead of local files.
                positiveButton(R.string.download) {
                    downloadCardPair(card.name)
                }
                // If the front image is not local, both sides are downloaded first and shared only
                // after the front download succeeds.
                negativeButton(text = name) {
                    if (exists) {
                        shareCardImages()
                    } else {
                        downloadCardImages({
                            shareCardImages()
                        })
                    }
                }
            }
        }
    }

    /**
     * Shares local image files as content URIs. The front is added whenever getUriFromFile returns
     * a URI, and the back only when its file exists.
     */
    fun shareCardImages() {
        val uriList: ArrayList<Uri> = ArrayList(2)

        // добавляем  лицевую сторону
        val extDirFilesPath = activity.getExtDirFilesPath()
        if (extDirFilesPath == null) {
            showStorageUnavailableDialog(activity)
            return
        }
        val frontFileName = buildFrontFileName(cardId, fileId)
        val path = extDirFilesPath + "/group_" + activity.actGroupId + "/" + frontFileName
        val file = File(path)

        val uriFromFile: Uri? = CardUtils.getUriFromFile(activity, file)
        if (uriFromFile != null) uriList.add(uriFromFile)

        // добавляем  обратную сторону
        backFileName = buildBackFileName(cardId, fileId)
        // The back name from the line above is also stored in the shared field, so later cloud
        // deletes use it.
        val backPath = "$extDirFilesPath/group_${activity.actGroupId}/$backFileName"
        val backFile = File(backPath)

        if (backFile.exists()) {
            val backUriFromFile: Uri? = CardUtils.getUriFromFile(activity, backFile)
            if (backUriFromFile != null) uriList.add(backUriFromFile)
        }

        // With no URI at all, an error toast is shown instead of an empty share.
        if (uriList.size > 0) {
            val intent: Intent = CardUtils.createMultipleShareIntent(uriList)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)))
        } else {
            Toast.makeText(activity, activity.getString(R.string.send_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Confirms and then removes the card from the database, local storage and the cloud.
     */
    fun showDeleteDialog() {
        offlineMode = activity.sharedPref.getBoolean("offlineMode", false)

        val dbName : String = activity.actDbName
        val card: Card? = CardsDao(activity, dbName).getCard(cardId)
        if (card == null) {
            showCardUnavailableDialog(activity)
            return
        }
        // Fills the shared paths and flags that deleteLocalFiles and deleteCardFromCloud rely on.
        loadFileState(card.cardId)

        MaterialDialog(activity)
            .show {
                title(text = card.name)
                message(R.string.titleRemoveFromDb)
                positiveButton(R.string.remove) {
                    deleteCardFromCloud()
                }
                negativeButton(R.string.cancel)
                cancelable(true)
            }
    }

    fun onDeleteCard() {
        showDeleteDialog()
    }


    /**
     * Lists the categories of the other group's database; picking one moves the card there.
     */
    fun showCardPicker() {
        val cardsDao = cardsDao()
        // cardsDao() opens the database of the group that is not active, so these are the target
        // group's categories.
        val cardsGroups = cardsDao.getCategoryNames("1").toList()

        MaterialDialog(activity)
            .show {
                title(R.string.changeCardCateg)
                negativeButton(R.string.cancel)
                cancelable(true)

                listItems (null, cardsGroups, null, false, selection = {_, _, text ->
                    dismiss()

                    val groupId: Int = cardsDao.getCategoryId(text.toString())
                    moveCardToCategory(groupId)
                })
            }
    }


    /**
     * Passes the card id and front storage path to the edit screen.
     */
    fun openEditCard() {
        val intent = Intent(activity, EditCardActivity::class.java)
        intent.putExtra(AppConstants.cardIdKey, cardId)
        intent.putExtra(AppConstants.childNameKey, childName)

        activity.startActivity(intent)
    }

    /**
     * Removes the row from the active database, then the image files that loadFileState found to
     * exist.
     */
    private fun deleteLocalFiles() {
        // удаляем запись из базы данных
        val cardsDao: CardsDao = CardsDao(activity, activity.actDbName)
        cardsDao.deleteCard(cardId)

        // удаляем локальные карты
        if (frontExists)
            // deleteQuietly does not throw when the file is missing or cannot be removed.
            FileUtils.deleteQuietly(File(frontFilePath))
        if (backExists)
            FileUtils.deleteQuietly(File(backFilePath))
    }

    /**
     * Deletion order: the local row and files go first, then the cloud images start deleting
     * asynchronously, and the database upload starts at once without waiting for them.
     */
    fun deleteCardFromCloud() {
        deleteLocalFiles()

        // удаляем лицевую карту
        val storageRef = FirebaseStorage.getInstance().getReference()
        // The front image is deleted at childName, while the back is found under the user's group
        // folder by the shared backFileName.
        val storageRefFront: StorageReference = storageRef.child(childName)

        storageRefFront.delete()
            .addOnSuccessListener(DeleteFrontSuccessListener)
            .addOnFailureListener{
                Log.i("MyLog", "storageRefFront.delete() - Fail")
            }

        // удаляем обратную карту
        val uid = MainViewActivity.auth?.getCurrentUser()?.getUid()
        val childNameBack = uid.toString() + "/group_" + activity.actGroupId + "/" + backFileName
        val storageRefBack: StorageReference = FirebaseStorage.getInstance().getReference().child(childNameBack)
        // The back image may not exist. It is deleted only after a successful metadata lookup
        // shows it is there.
        storageRefBack.getMetadata()
            .addOnSuccessListener (DeleteOnMetadataListener(storageRefBack))

        // выгружаем базу данных в облако
        val thread = newUploadThread(activity.actGroupId)
        // Uploads the active group's database so the cloud copy no longer holds the deleted row.
        thread.start()
    }

    private fun createErrorToast(): Toast {
        return Toast.makeText(activity, activity.getString(R.string.download_error),
            Toast.LENGTH_SHORT)
    }

    /**
     * Shares cloud download links instead of files. ShareUriListener first gets the front URL,
     * then the back URL, and opens the chooser with whichever it got.
     */
    private fun downloadCardPair(cardName: String) {

        // progress dialog
        val dialog: MaterialDialog = MaterialDialog(activity)
            .show {
                title(R.string.dlg_download_title)
                customView(R.layout.dialog_progress)
            }

        // set dialog custom text
        dialog.getCustomView().findViewById<TextView>(R.id.progressText)?.text =
            activity.getString(R.string.dlg_download_wait)

        // Filled by ShareUriListener. It can hold null entries, which are filtered out before
        // sharing.
        val uriList: ArrayList<Uri?> = ArrayList(2)
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val childNameFront = childName

        val uid = MainViewActivity.auth?.getCurrentUser()?.getUid()
        // Stored in the shared field, as in shareCardImages.
        backFileName = buildBackFileName(cardId, fileId)
        val childNameBack = uid.toString() + "/group_" + activity.actGroupId + "/" + backFileName

        val backStorRef: StorageReference = FirebaseStorage.getInstance().getReference().child(childNameBack)

        val frontStorRef: StorageReference = storageRef.child(childNameFront)

        // A failed front lookup ends the chain here with an error toast, and the back is not
        // tried.
        frontStorRef.downloadUrl.addOnSuccessListener(ShareUriListener(uriList, backStorRef, dialog, cardName))
            .addOnFailureListener({
                dialog.dismiss()
                createErrorToast().show()
            })
    }

    /**
     * Downloads both image files into the local group folder, then calls onDone. onDone runs once
     * the front file is saved, whether or not the back exists or downloads. A failed front
     * download shows an error and does not call onDone.
     */
    private fun downloadCardImages(onDone: () -> Unit) {
        val dialog: MaterialDialog = MaterialDialog(activity)
            .show {
                title(R.string.dlg_download_title)
                customView(R.layout.dialog_progress)
                cancelable(true)
                cancelOnTouchOutside(false)
            }

        // This path is not checked for null here.
        val extDirFilesPath = activity.getExtDirFilesPath()
        val frontFileName = buildFrontFileName(cardId, fileId)

        // ensure localPath exist
        val localPath = extDirFilesPath + "/group_" + activity.actGroupId

        // mkdir creates only the last folder, so the external files folder itself must already
        // exist.
        if (!File(localPath).exists()) {
            if (!File(localPath).mkdir()) {
                dialog.dismiss()
                showStorageUnavailableDialog(activity)
                return
            }
        }

        // download front file first
        val file: File = File(localPath, frontFileName)

        // Here the front is fetched from the user's group folder by the built file name, not from
        // childName.
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val uid = MainViewActivity.auth?.getCurrentUser()?.getUid()
        val childFront = uid.toString() + "/group_" + activity.actGroupId + "/" + frontFileName

        val storRefFront = storageRef.child(childFront)
        // getFile writes straight into the local file.
        val downTaskFront: FileDownloadTask = storRefFront.getFile(file)
        // The back is fetched only after the front succeeds, so a back image is never saved
        // without its front.
        downTaskFront.addOnSuccessListener{

            Log.i("MyLog", "download front file: success")

            // download back file second
            backFileName = buildBackFileName(cardId, fileId)
            val localBackPath = "$extDirFilesPath/group_${activity.actGroupId}/$backFileName"

            val childNameBack = uid.toString() + "/group_" + activity.actGroupId + "/" + backFileName
            val storRefBack = storageRef.child(childNameBack)

            // A failed metadata lookup is treated as no back image, and the call still finishes
            // with onDone.
            storRefBack.getMetadata()
                .addOnSuccessListener {
                    val backTask: FileDownloadTask = storRefBack.getFile(File(localBackPath))
                    backTask.addOnSuccessListener {
                        dialog.dismiss()
                        onDone()
                    }
                    backTask.addOnFailureListener{
                        // тк на данном этапе лицевая часть загружена - тоже вызываем onDone
                        dialog.dismiss()
                        onDone()
                    }
                }
                .addOnFailureListener {
                    // тк на данном этапе лицевая часть загружена - тоже вызываем onDone
                    dialog.dismiss()
                    onDone()
                }

        }
        // The dialog is closed on failure so it does not stay open.
        downTaskFront.addOnFailureListener{ exception ->
            Log.i("MyLog", "download front file : fail - exception.message  - "  + exception.message)
            Log.i("MyLog", "download front file : fail - exception.cause  - "  + exception.cause)

            dialog.dismiss()
            Toast.makeText(activity, activity.getString(R.string.send_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the card into the other group's database under a new file id, moves both images to
     * new names in the other group's cloud folder and, in offline mode, on local storage. Then it
     * deletes the old row and files and uploads both databases.
     */
    private fun moveCardToCategory(cardGroup: Int) {
        val uid = MainViewActivity.auth?.getCurrentUser()?.getUid()

        val targetDao: CardsDao = cardsDao()
        // The new file id is one above the largest in the target database, e.g. largest 7 gives 8.
        val newCardId: Int = targetDao.maxCardFileId + 1
        var dbId = 0L

        // создаем запись в бд
        offlineMode = activity.sharedPref.getBoolean("offlineMode", false)

        val dbName : String = activity.actDbName
        val card: Card?= CardsDao(activity, dbName).getCard(cardId)
        if (card == null) {
            showCardUnavailableDialog(activity)
            return
        }

        // Sets the shared flags and paths for the old files; the copy steps and deleteLocalFiles
        // below use them.
        loadFileState(card.cardId) // set all vals

        // The same card object is changed and inserted as a new row in the target database.
        card.groupId = cardGroup
        card.cardId = newCardId

        // The returned row id names the new image files, e.g. row 40 with file id 8 gives
        // "cid_40_fid_8.jpg".
        dbId = targetDao.insertCard(card)
        // The links, extra e-mails, phone labels and orientation flag go with the row.
        val oldDao = CardsDao(activity, dbName)
        targetDao.insertSocialLinks(dbId, oldDao.getSocialLinks(cardId.toLong()))
        val mails = arrayOf(oldDao.getPersonalEmail(cardId), oldDao.getOtherEmail(cardId))
        if (mails.any { it.isNotEmpty() }) targetDao.insertExtraEmails(dbId, mails[0], mails[1])
        val labels = Array(3) { oldDao.getPhoneLabel(cardId, it) }
        if (labels.any { it.isNotEmpty() }) targetDao.insertPhoneLabels(dbId.toInt(), labels)
        if (oldDao.isVerticalFlagSet(cardId)) targetDao.setVerticalFlag(dbId.toString(), 1)

        // переносим лицевую карту
        val frontFile = buildFrontFileName(dbId.toString(), newCardId)
        // The same name is used for the cloud object and the local copy.
        val localPathFront = frontFile

        val storage = FirebaseStorage.getInstance()
        var storageRef = storage.reference
        // The old front lives at childName; it is deleted only after the new upload succeeds, so a
        // failed upload leaves the old object.
        storageRef = storageRef.child(childName)

        storageRef.getStream(object : StreamDownloadTask.StreamProcessor {
            // doInBackground runs off the main thread. The stream is passed straight into the
            // upload as a copy of its bytes, since it closes when doInBackground returns.
            @SuppressWarnings("VisibleForTests")
            override fun doInBackground(taskSnapshot: StreamDownloadTask.TaskSnapshot, inputStream: InputStream) {
                val storage = FirebaseStorage.getInstance()
                // groupIndex() gives the other group, the one the card moves into.
                val childNameFront = uid + "/group_" + groupIndex() + "/" + localPathFront
                val storRef = storage.getReference().child(childNameFront)

                val metadata = StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build()

                val uploadTask: UploadTask = storRef.putStream(ByteArrayInputStream(inputStream.readBytes()), metadata)
                uploadTask.addOnSuccessListener{
                    //Delete legacy cloud image files
                    storageRef.delete()
                } // Handle successful uploads on complete
            }
        })

        // если в оффлайн режиме
        // переносим лицевую на sdCard
        if (offlineMode && frontExists) {
            // The target group folder is not created here; a failed copy clears frontExists below.
            val newPath = activity.getExtDirFilesPath() + "/group_" + groupIndex() + "/" + localPathFront

            try {
                FileUtils.copyFile(File(frontFilePath), File(newPath))
            }
            catch (e: Exception) {
                e.printStackTrace()
                // Without its copy the photo stays at the old path.
                frontExists = false
            }
        }

        // переносим обратную карту
        val backFile = buildBackFileName(dbId.toString(), newCardId)
        // The new back name is built from the new row id and file id.
        val localPathBack = backFile

        // The old back is found under the active group folder by the backFileName that
        // loadFileState stored.
        val backName = uid + "/group_" + activity.actGroupId + "/" + backFileName
        Log.i("MyLog", "continueRemove: childNameBack - $backName")

        val storRefBack: StorageReference = FirebaseStorage.getInstance().getReference().child(backName)

        // The metadata lookup checks whether a back image exists before moving it.
        storRefBack.getMetadata()
            .addOnSuccessListener {

                // transfer back card face
                storRefBack.getStream(object : StreamDownloadTask.StreamProcessor {
                    @SuppressWarnings("VisibleForTests")
                    override fun doInBackground(taskSnapshot: StreamDownloadTask.TaskSnapshot, inputStream: InputStream) {

                        val storage = FirebaseStorage.getInstance();
                        // The target path uses the other group, as for the front.
                        val childNameBack = uid + "/group_" + groupIndex() + "/" + localPathBack
                        val storRef = storage.getReference().child(childNameBack)

                        val metadata = StorageMetadata.Builder()
                            .setContentType("image/jpeg")
                            .build()

                        val uploadTask: UploadTask = storRef.putStream(ByteArrayInputStream(inputStream.readBytes()), metadata)
                        uploadTask.addOnSuccessListener {

                            //Delete legacy cloud image files
                            storRefBack.delete()
                        } // Handle successful uploads on complete
                    }
                })
            }.addOnFailureListener {
                Log.i("MyLog", "continueRemove: fail upload back image file")
            }

        // если в оффлайн режиме
        // переносим обратную на sdCard
        if (offlineMode && backExists) {
            // Same copy rule as for the front: a failed copy clears backExists so deleteLocalFiles
            // keeps the old back file.
            val newPath = activity.getExtDirFilesPath() + "/group_" + groupIndex() + "/" + localPathBack

            try {
                FileUtils.copyFile(File(backFilePath), File(newPath))
            }
            catch (e: Exception) {
                e.printStackTrace()
                backExists = false
            }
        }

        // удаляем локальные карты
        deleteLocalFiles()

        // выгружаем обе базы данных в облако
        for (i in 0..1) {
            // Both databases changed, the source losing a row and the target gaining one, so
            // groups 0 and 1 are both uploaded.
            val thread = newUploadThread(i)
            thread.start()
        }
    }

    /**
     * Checks which of the card's local images exist and stores the paths and flags in the shared
     * fields. Without external storage, the fields keep their earlier values.
     */
    fun loadFileState(cardFileId: Int) {
        // check whether the local files exist
        val extDirFilesPath = activity.getExtDirFilesPath()

        if (extDirFilesPath != null) {

            // The name uses the instance's cardId with the given file id, not the field fileId.
            val frontFileName = buildFrontFileName(cardId, cardFileId)
            frontFilePath = extDirFilesPath + "/group_" + activity.actGroupId + "/" + frontFileName
            val frontFile = File(frontFilePath)
            frontExists = frontFile.exists()

            backFileName = buildBackFileName(cardId, cardFileId)
            backFilePath = extDirFilesPath + "/group_" + activity.actGroupId + "/" + backFileName
            val backFile = File(backFilePath)
            backExists = backFile.exists()
        }
    }


    /**
     * Each call returns a new unstarted thread; the caller must call start().
     */
    fun newUploadThread(groupId: Int) : Thread {
        return UploadDbThread(this, groupId)
    }

    /**
     * Uploads one group's database file to "<uid>/group_<groupId>.db" in cloud storage, off the
     * main thread.
     */
    private class UploadDbThread(private val owner : CardPhotoSync, private val groupId: Int) : Thread() {
        override fun run() {

            // Group 0 maps to the work database, and any other value maps to the personal
            // database.
            val dbName : String = if (groupId == 0) AppConstants.workDbName else AppConstants.personalDbName
            val externalPath : String = owner.activity.getDatabasePath(dbName).path

            var fis: FileInputStream? = null
            try {
                // If the file cannot be opened, fis stays null and nothing is uploaded.
                fis = FileInputStream(File(externalPath))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val storage  = FirebaseStorage.getInstance();
            val user     = FirebaseAuth.getInstance().currentUser
            val storRef = storage.getReference().child(user?.uid + "/group_" + groupId + ".db")

            // The stream stays open while the upload runs and is closed in the completion
            // listener.
            if (fis!=null) {
                val uploadTask = storRef.putStream(fis)
                uploadTask.addOnSuccessListener(UploadDbSuccessListener())
                    .addOnFailureListener{
                        // Handle unsuccessful uploads
                        Log.i("MyLog", "uploadDb - Fail")
                    }
                uploadTask.addOnCompleteListener { fis?.close() }
            }
        }

        /**
         * On success it records in preferences that the user has a cloud database, and tells
         * listeners when the active group's upload is done.
         */
        private inner class UploadDbSuccessListener: OnSuccessListener<UploadTask.TaskSnapshot> {
            override fun onSuccess(b :UploadTask.TaskSnapshot?) {
                Log.i("MyLog", "uploadDb - Success")

                // сохраним признак существования БД для юзера в shared prefs
                owner.activity.getSharedPreferences(
                    "app_preferences",
                    Context.MODE_PRIVATE
                ).edit().putInt("userBucketExist", 1).apply()

                // The event is posted only when not in offline mode and only for the active group,
                // so uploading the other group during a move does not trigger it.
                if (!offlineMode)
                    if (groupId == owner.activity.actGroupId)
                        EventBus.getDefault().post(MessageHolder("upload db is complete"))
            }
        }
    }

    /**
     * For example, card id "12" and file id 5 give "cid_12_fid_5.jpg".
     */
    private fun buildFrontFileName(cardId : String, fileId: Int) : String {
        return "cid_" + cardId + "_fid_" + fileId + ".jpg"
    }

    /**
     * Same pattern with a "_back" suffix, e.g. "cid_12_fid_5_back.jpg".
     */
    private fun buildBackFileName(cardId : String, fileId: Int) : String {
        return "cid_" + cardId + "_fid_" + fileId + "_back.jpg"
    }

    /**
     * Opens the database of the group groupIndex() picks, which is the one that is not active.
     */
    private fun cardsDao() : CardsDao {
        return if (groupIndex() == 0)
            CardsDao(activity, AppConstants.workDbName)
        else
            CardsDao(activity, AppConstants.personalDbName)
    }

    private fun groupIndex() : Int {
        // Flips between the two groups: active group 0 gives 1, and any other active group gives
        // 0. moveCardToCategory uses this to pick the group the card moves into.
        return if (activity.actGroupId == 0) 1 else 0
    }


    /**
     * Only logs the result; deleteCardFromCloud logs failures in its own listener.
     */
    object DeleteFrontSuccessListener: OnSuccessListener<Void?> {
        override fun onSuccess(v :Void?) {
            Log.i("MyLog", "storageRefFront.delete() - Success")
        }
    }

    /**
     * Deletes the given reference once a metadata lookup on it has succeeded.
     */
    class DeleteOnMetadataListener(private val storRef : StorageReference): OnSuccessListener<StorageMetadata?> {
        override fun onSuccess(m1 : StorageMetadata?) {
            storRef.delete()
        }
    }


    /**
     * Inner class, so it can reach the activity and createErrorToast of its CardPhotoSync.
     */
    inner class ShareUriListener(
        private val uriList: ArrayList<Uri?>,
        private val storRef: StorageReference, private val dialog: MaterialDialog,
        private val cardName: String):
        OnSuccessListener<Uri> {

        //called on receiving downloadUrl for front card face
        override fun onSuccess(uri: Uri?) {
            // The front URL is added first, so the shared list has the front before the back.
            uriList.add(uri)
            // A failed back lookup still shares the front alone through ShareFailListener.
            storRef.downloadUrl
                .addOnSuccessListener(ShareSuccessListener())
                .addOnFailureListener(ShareFailListener())
        }

        private inner class ShareSuccessListener : OnSuccessListener<Uri> {
            override fun onSuccess(uri: Uri?) {
                uriList.add(uri)
                showChooser()
            }
        }

        private inner class ShareFailListener: OnFailureListener {
            override fun onFailure(it: Exception) {
                showChooser()
            }
        }

        /**
         * Closes the progress dialog in both branches; null URIs are removed before the share
         * intent is built.
         */
        private fun showChooser() {
            if (uriList.size > 0) {
                dialog.dismiss()
                activity.startActivity(
                    Intent.createChooser(
                        CardUtils.createShareIntent(cardName, ArrayList(uriList.filterNotNull())),
                        activity.getString(R.string.app_name)
                    )
                )
            } else {
                dialog.dismiss()
                createErrorToast().show()
            }
        }

    }
}

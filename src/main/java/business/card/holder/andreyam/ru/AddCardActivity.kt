/*
 * Lets the user build and save a new card record from photos of one or both sides of a card, with
 * optional cloud text recognition of the front photo. onCreate reads the source image path and
 * vertical flag from the intent and sets up a two-page pager over two temp image files, the
 * category spinner and the phone label state. When auto scan is on and the device is online, it
 * also starts recognition, whose lines fill a bottom sheet. Camera, gallery, crop, sign-in,
 * settings and contact-insert screens all report back through onActivityResult, keyed by numeric
 * request codes. Saving runs fabClick, then checkContactAddPolicy, then saveNewCard, which writes
 * the rows, copies and uploads the images, uploads the database file and ends in
 * finishWithResultAndClean. Back or home instead goes through showSaveChoiceDialog, which either
 * saves or discards the temp files.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import app.backup.OcrResultHandler
import app.backup.SocialLinkEditor
import app.backup.TagSpinnerController
import app.backup.DbSyncPresenter
import app.cardmove.CardPagerAdapter
import app.dialogs.PhotoSourceDialog
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.DepthPageTransformer
import app.imageutil.DisplayUtils
import app.imageutil.NetworkChecker
import app.imageutil.showStorageDirError
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cardholder.task.MessageHolder
import app.model.SearchCard
import app.cards.dao.CardsDao

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.google.android.gms.auth.api.Auth
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable

import kotlinx.android.synthetic.main.activity_add_card.*

import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class AddCardActivity : BaseActivity(), PhotoSourceDialog.Callbacks.Listener {
    /**
     * Index of the pager page on screen, 0 for the front and 1 for the back; it picks which temp
     * file the camera, gallery and crop steps write into.
     */
    private var currentPage = 0
    /**
     * Two paths: [0] is the front image given by the intent and [1] is the back temp file.
     * swapPages exchanges them in place, so whatever sits at [0] at save time is stored as the
     * front.
     */
    private lateinit var tempFiles: Array<String>
    private lateinit var activityContext: Context
    /**
     * The end listener of fabHide is replaced right before each use, so the last one set decides
     * whether the animation ends in the save finish or in the discard exit.
     */
    private lateinit var fabShow: Animation
    private lateinit var fabHide: Animation
    /**
     * Hint text of the three phone inputs. It starts as the three default label strings, and
     * finishWithResultAndClean blanks any entry still equal to its default before storing.
     */
    private lateinit var phoneLabel: Array<String>
    /**
     * One slot per phone input. A slot is non-empty only when the picker chose a label outside the
     * default phone types or the user typed one; such a slot is stored as a new custom label on
     * finish.
     */
    private lateinit var customLabel: Array<String>
    /**
     * Stays "nothing" until addNewCategory creates a category. It then holds the id of the latest
     * one created here, which deletePendingLabelAndExit removes again when the user discards the
     * card.
     */
    private var pendingCategoryId: String = "nothing"
    /**
     * Contact phone types for the first five rows of the label picker; picker row i below 5 takes
     * entry i.
     */
    private lateinit var defaultPhoneType: Array<Int>
    private var cameraMenuItem: MenuItem? = null
    private var menu: Menu? = null
    /**
     * Set when a crop result arrives while the back page is shown; it lets onPageSelected put the
     * swap and delete-back menu items back when page 1 is selected again.
     */
    private var pageSwapPending = false
    /**
     * Row id returned by insertCard; it is 0 before saving. Image file names, social links, OCR
     * text, extra emails and phone labels are all keyed by it.
     */
    private var savedCardId = 0L
    private var dbName = ""
    /**
     * Preference value passed to every category name and index query; "2" is used when the
     * preference is absent.
     */
    private var categoryFilter = "2"
    /**
     * Database id of the chosen category, written into the card's groupId and used to find the
     * category's position on finish.
     */
    private var categoryId = 0
    private var categoryIndex = 0
    private lateinit var tagController: TagSpinnerController
    /**
     * Read from preferences in onCreate; when true, recognition starts on open and, together with
     * recognitionOk, leads to the closing recognition dialog.
     */
    private var autoScan = true
    private var offlineMode = false
    /**
     * Only read here: when true, finishWithResultAndClean adds a "userSigned" extra to the result.
     */
    var isUserSigned = false
    /**
     * Full recognized text, empty until recognition succeeds; saveNewCard stores it only when
     * non-empty.
     */
    private var recognizedText = ""
    private lateinit var signInController: DbSyncPresenter
    private lateinit var snController: SocialLinkEditor
    private var bottomSheetAdapter: OcrResultHandler? = null
    private lateinit var phoneType: Array<Int>
    /**
     * Cleared when recognition returns no result; the closing recognition dialog is then skipped.
     */
    private var recognitionOk = true
    /**
     * Taken from the intent's vertical flag. It sets the app bar height, is passed to crop and to
     * the pager adapter, and makes saveNewCard rotate each image by -90 degrees and mark the card
     * vertical.
     */
    private var hasBackSide = false
    private var visionImage: FirebaseVisionImage? = null
    /**
     * Assigned only in showLabelPicker. finishWithResultAndClean reads it only for non-empty
     * customLabel slots, and only that picker fills those slots, so it is always assigned before
     * it is read.
     */
    private lateinit var allCustomLabel: ArrayList<String>
    private var emailsExpanded = false
    /**
     * Last spinner row that named a real category; 0, the hint row, until one is picked.
     */
    private var spinnerPosition = 0

    fun setSpinnerPosition(position:Int){
        spinnerPosition = position
    }
    fun getSpinnerPosition(): Int {
        return spinnerPosition
    }

    fun setCategoryId(id:Int){
        categoryId =id
    }
    fun setCurrentPage(page:Int){
        currentPage = page
    }
    fun setCategoryIndex(index:Int){
        categoryIndex = index
    }
    fun getDbName(): String {
        return dbName
    }
    fun getAppContext(): Context {
        return activityContext}

    /**
     * Row 0 is always the hint text and rows from 1 hold the category names for the current
     * filter, so callers pass a category index plus one. For example, index 2 selects row 3.
     */
    fun loadCategorySpinner(i: Int) {
        val c=  CardsDao(activityContext, dbName)

        val categories = ArrayList<String>()

        categories.add(0, resources.getString(R.string.set_category_hint))
        categories.addAll(c.getCategoryNames(categoryFilter))

        val categoryAdapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            categories
        )

        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCategory.adapter = categoryAdapter
        spinnerCategory.setSelection(i)

    }

    /**
     * Row 0 is the hint, so choosing it opens the new category dialog. Any other row records the
     * row and resolves the category id by its displayed name.
     */
    private val spinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            setCategoryIndex(position)
            if (position == 0) {
                showCategoryPicker()
            }else{
                setSpinnerPosition(position)
                val categoryName = parent.getItemAtPosition(position).toString()
                val cardsDb = CardsDao(getAppContext(), getDbName())
                // The id is looked up by name, which relies on category names being unique;
                // addNewCategory refuses duplicates that differ only in case.
                setCategoryId(cardsDb.getCategoryId(categoryName))
            }
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {
        }
    }
    /**
     * Removes the category created during this visit, if any, before leaving, so a discarded card
     * leaves no new empty category behind.
     */
    private fun deletePendingLabelAndExit() {
        if (pendingCategoryId != "nothing") {
            val c=  CardsDao(activityContext, dbName)
            c.deleteCategory(pendingCategoryId)
        }
        onBackPressed()
    }

    /**
     * The input callback runs only after the positive button, because waitForPositiveButton is
     * true. A valid name goes to addNewCategory; otherwise a snackbar explains, and the spinner
     * stays on the hint row.
     */
    private fun showCategoryPicker() {
        val d = MaterialDialog(activityContext)
            .title(R.string.string_dialog_input_new_category)
        // Puts the spinner back on the last real category when the dialog is cancelled, so the hint
        // row does not stay selected; before any real selection the stored position is 0.
        d.onCancel {
            spinnerCategory.setSelection(getSpinnerPosition())
        }
        d.input(
            hintRes = R.string.hint_new_category,
            inputType = InputType.TYPE_CLASS_TEXT,
            waitForPositiveButton = true
        ) { dialog, input ->
            dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.isNotEmpty())
            // The typed text is checked with CardUtils.isFirstCharNotSpace before any database
            // work.
            if (CardUtils.isFirstCharNotSpace(input.toString())) {
                addNewCategory(input.toString())
            } else {
                val noticeSnackbar = Snackbar.make(addCardCoordinator,
                    resources.getString(R.string.to_short_category),
                    Snackbar.LENGTH_LONG)
                noticeSnackbar.show()
            }
        }
        d.show()
    }

    /**
     * The camera path always goes through the permission check first; openCamera runs only once
     * the permission is held.
     */
    override fun onCameraChosen() {
        checkCameraPermission()
    }

    /**
     * Request code 1 routes the picked image to the crop step in onActivityResult. When no app can
     * handle the intent, nothing happens.
     */
    override fun onGalleryChosen() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Brings the save button back if the photo source dialog left it hidden; the end of fabShow
     * then runs showTutorialOnce.
     */
    override fun onDialogClosed() {
        if (addCardFab.visibility == View.INVISIBLE) {
            addCardFab.startAnimation(fabShow)
            addCardFab.show()
        }
    }

    /**
     * Makes sure the OCR text table exists in both the work and the personal database. This runs
     * on a plain background thread on every start, so the screen does not wait for the database.
     */
    override fun onStart() {
        super.onStart()
        Thread{
            val h=  CardsDao(this, AppConstants.workDbName)
            if (!h.hasTable("tab_ocr_text")) h.createTable(
                "tab_ocr_text"
            )
            val i=  CardsDao(this, AppConstants.personalDbName)
            if (!i.hasTable("tab_ocr_text")) i.createTable(
                "tab_ocr_text"
            )

        }.start()
    }
    /**
     * A granted permission opens the camera at once; otherwise the request path ends in
     * onRequestPermissionsResult under code 18.
     */
    fun checkCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            openCamera()
        }
    }
    /**
     * The swap and delete-back items live in menu group 1 with ids 1001 and 1010. Removing the
     * group before adding keeps repeated calls from stacking duplicate items.
     */
    fun rebuildMenu() {
        try {
            menu?.removeGroup(1)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            menu?.add(1, 1001, 0, R.string.swap_page)
            menu?.add(1, 1010, 0, R.string.delete_back)
        }
    }
    /**
     * Social networks are loaded from the active database on first use only. The chosen row adds a
     * link prefilled with the network's base address, which fabClick later drops if the user
     * leaves it unchanged.
     */
    fun addSnLink(@Suppress("UNUSED_PARAMETER") v: View) {
        if (snController.accounts.size == 0) {
            val cardsDb = CardsDao(activityContext, getActDbName())
            snController.accounts = cardsDb.socialNetworks
        }
        val items = ArrayList<String>()
        for (i in 0 until snController.accounts.size) {
            items.add(i, snController.accounts[i].name)
        }
        val p = MaterialDialog(this)
        // The list index equals the accounts index, since items were added in the same order.
        p.listItems(items = items) { _, index, _ ->
            snController.addSocialLink(
                snController.accounts[index].id,
                snController.accounts[index].address
            )
        }
        p.show()
    }

    /**
     * Each of these three handlers opens the label picker for its phone slot: 0, 1 or 2.
     */
    fun editFirstPhoneLabel(view: View) {
        showLabelPicker(0)
    }

    fun editSecondPhoneLabel(view: View) {
        showLabelPicker(1)
    }

    fun editThirdPhoneLabel(view: View) {
        showLabelPicker(2)
    }

    /**
     * Builds, without starting, a thread that uploads a whole database file to cloud storage.
     * Group 0 selects the work database and any other value the personal one. For example, c = 1
     * uploads the personal file as "<uid>/group_1.db".
     */
    fun buildUploadThread (c:Int): Thread {
        return object : Thread() {

            override fun run() {
                // This local dbName hides the field of the same name, so the upload follows c and
                // not the activity's current database.
                val dbName:String = when (c) {
                    0 -> AppConstants.workDbName
                    else -> AppConstants.personalDbName
                }
                val dbFilePath = getDatabasePath(dbName).path
                var stream: FileInputStream? = null
                try {
                    // If the file cannot be opened, stream stays null and the upload is skipped
                    // without any message.
                    stream = FileInputStream(File(dbFilePath))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val uid = signInController.auth?.currentUser?.uid
                val name = "/group_$c.db"
                val firebaseStorage = FirebaseStorage.getInstance()
                val dbRef = firebaseStorage.reference.child("$uid$name")
                if (stream != null) {
                    val uploadTask = dbRef.putStream(stream)
                    // After a successful upload the "userBucketExist" flag in the
                    // "app_preferences" file is set to 1; a failure is only printed.
                    uploadTask.addOnSuccessListener {
                        Log.i("MyLog", "uploadDb - Success")
                        this@AddCardActivity.applicationContext
                            .getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("userBucketExist", 1)
                            .apply()
                    }
                    uploadTask.addOnFailureListener { e -> e.printStackTrace() }
                }
            }
        }
    }

    /**
     * Offers the ten input fields in the order of the input_field_options array and writes
     * strValue into the chosen one. For example, index 4 fills the first phone field. The
     * recognition list adapter is refreshed before the field is written.
     */
    fun showFieldEditor(strValue: String) {
        val d = MaterialDialog(this)
            .title(R.string.save_edited_field)
        d.listItems(res = R.array.input_field_options) { _, index, _ ->
            bottomSheetAdapter?.refresh()
            when(index) {
                0 -> etNewCardName.setText(strValue)
                1 -> etNewCardOrg.setText(strValue)
                2 -> etNewCardPos.setText(strValue)
                3 -> etNewCardAddress.setText(strValue)
                4 -> etNewCardPhone1.setText(strValue)
                5 -> etNewCardPhone2.setText(strValue)
                6 -> etNewCardPhone3.setText(strValue)
                7 -> etNewCardSite.setText(strValue)
                8 -> etNewCardEmail.setText(strValue)
                9 -> etNewCardNote.setText(strValue)
            }
        }
        d.show()
    }

    /**
     * The stored on-back choice is "0" for always save, "1" for always discard and "2" for ask,
     * which is also the default. The dialog is built every time but shown only for "2". Any other
     * stored value does nothing.
     */
    fun showSaveChoiceDialog() {
        val c = PreferenceManager.getDefaultSharedPreferences(activityContext).getString(getString(R.string.on_back_action_key), "2")
        val d = MaterialDialog(this)
            .message(R.string.do_with_temp_files)
            .checkBoxPrompt(R.string.do_not_ask_again) {}
            .positiveButton(R.string.button_text_old_save) {
                // Ticking "do not ask again" turns the chosen button into the stored default for
                // later visits.
                if(it.isCheckPromptChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                        .putString(getString(R.string.on_back_action_key), "0")
                        .apply()
                  }
                fabClick(null)
            }
            .negativeButton(R.string.button_text_dismiss) {
                if(it.isCheckPromptChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                        .putString(getString(R.string.on_back_action_key), "1")
                        .apply()
                  }
                discardTempFiles()
            }
        when (c) {
            "0" -> fabClick(null)
            "1" -> discardTempFiles()
            "2" -> d.show()
        }
    }

    /**
     * The worker keeps only entered links whose id matches a known network and whose text differs
     * from that network's base address, so an untouched template is not saved. It runs before
     * the checks below, and saveNewCard reads the same tags list.
     */
    fun fabClick(@Suppress("UNUSED_PARAMETER") view: View?) {
        Thread (Runnable {
            val links = snController.collectLinks()
            snController.tags.clear()
            for (i in 0 until snController.accounts.size) {
                for (j in 0 until links.size) {
                    if (links[j].id == snController.accounts[i].id
                        && links[j].link != snController.accounts[i].address
                    ) snController.tags.add(links[j])
                }
            }
        }).run()

        // Saving requires a signed-in user because images and the database go to that user's
        // storage. Without one, the Google sign-in screen is offered under request code 17 and
        // nothing is saved.
        if (signInController.auth?.currentUser == null) {
            val s = MaterialDialog(this)
                .title(R.string.string_to_cloud_title)
                .message(R.string.string_to_cloud_message)
                .positiveButton(R.string.button_text_use_google_signin) {
                    val signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInController.googleApiClient)
                    startActivityForResult(signInIntent, 17)
                }
                .negativeButton(R.string.ok_cancel_cancel)
            s.show()
            return
        }
        // From here on, the end of the hide animation finishes the screen with a result, so every
        // later path that plays fabHide closes the activity.
        fabHide.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                addCardFab.hide()
                finishWithResultAndClean()
            }
        })
        val newCardName: String = etNewCardName.text.toString()
        // An empty name stops the save; names are the card key and must be unique in the active
        // database.
        if (newCardName.isEmpty()) {
            Toast.makeText(activityContext, R.string.error_key_blank, Toast.LENGTH_LONG).show()
            return
        }
        //проверяем на уникальногсть ключа
        val checkDb = CardsDao(activityContext, dbName)
        if (checkDb.hasCardNamed(newCardName)) {
            Toast.makeText(activityContext, R.string.error_key_exists, Toast.LENGTH_LONG).show()
            return
        }
        //сохранение в БД если включен оффлайн-режим или есть сеть
        if (!offlineMode and !NetworkChecker(this).isConnected) {
            val s = MaterialDialog(this)
                .title(R.string.no_internet)
                .message(R.string.string_connection_message)
                .positiveButton(R.string.ok_cancel_ok) { checkContactAddPolicy() }
            s.show()
        } else checkContactAddPolicy()
    }

    /**
     * Stores the card and its extras in the active database, then handles the images and the
     * uploads. The photo and website go into ContactsContract data rows, and the other fields
     * become Insert extras. policyLabel "Add" also builds a contact insert intent and waits for it
     * under code 9010; any other value finishes right away.
     */
    private fun saveNewCard(policyLabel: String) {
        val checkDb = CardsDao(activityContext, dbName)
        val name: String = etNewCardName.text.toString()
        val phone1: String = etNewCardPhone1.text.toString()
        val note: String = etNewCardNote.text.toString()
        val phone2: String = etNewCardPhone2.text.toString()
        val phone3: String = etNewCardPhone3.text.toString()
        val email1: String = etNewCardEmail.text.toString()
        val site: String = etNewCardSite.text.toString()
        val organization: String = etNewCardOrg.text.toString()
        val jobTitle: String = etNewCardPos.text.toString()
        val address: String = etNewCardAddress.text.toString()
        // One above the current highest card file id; it appears in both image file names next to
        // the new row id.
        val nextId = checkDb.maxCardFileId + 1
        val card = SearchCard()
        card.name = name
        card.groupId = categoryId
        card.organization = tagController.tagOne
        card.officePosition = tagController.tagTwo
        card.address = phone1
        card.cardId = nextId
        card.title = note
        // The seven assignments from here on pass their text through CardUtils.encryptField; the
        // fields above are stored as typed.
        card.note = CardUtils.encryptField(phone2)
        card.email = CardUtils.encryptField(phone3)
        card.fax = CardUtils.encryptField(email1)
        card.phone = CardUtils.encryptField(site)
        card.mobile = CardUtils.encryptField(organization)
        card.website = CardUtils.encryptField(jobTitle)
        card.tag = CardUtils.encryptField(address)
        // The returned row id becomes savedCardId, which every later insert and file name uses.
        savedCardId = checkDb.insertCard(card)
        if (hasBackSide) {

            checkDb.setVerticalFlag(savedCardId.toString(), 1)

        }

        //сохранить соц ссылки если есть
        if (snController.tags.size != 0) {
            checkDb.insertSocialLinks(savedCardId, snController.tags)
        }
        //сохранить распозн текст если есть
        if (recognizedText.isNotEmpty()) {
            checkDb.insertOcrText(savedCardId, recognizedText)
        }
        val email2: String = etNewCardEmailPersonal.text.toString()
        val email3: String = etNewCardEmailOther.text.toString()
        // The two extra email fields are written only when at least one of them is filled.
        if (email2.isNotEmpty() || email3.isNotEmpty()) {
            checkDb.insertExtraEmails(savedCardId, email2, email3)
        }

        // The intent is always built, but it is filled and started only under the "Add" policy.
        val addContactIntent = Intent(ContactsContract.Intents.Insert.ACTION)
        if (policyLabel == "Add") {
            addContactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
            // photo and website rows go into one data list
            val contactData = ArrayList<ContentValues>()
            // A null bitmap, for example when the front file cannot be decoded, just leaves the
            // photo out of the contact.
            val bitmap = BitmapFactory.decodeFile(tempFiles[0])
            if (bitmap != null) {
                val stream = ByteArrayOutputStream()
                // The photo comes from the front temp file before it is rotated or moved; quality
                // 100 is passed regardless of the image quality preference.
                // It is scaled to fit 720 px first: it travels in the intent's extras, which the
                // binder limits.
                val scale = minOf(1f, 720f / maxOf(bitmap.width, bitmap.height))
                // For a 1440 x 900 bitmap, scale = 720 / 1440 = 0.5, which gives 720 x 450; a 600
                // x 400 bitmap keeps scale 1 and is not enlarged.
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true).compress(
                    Bitmap.CompressFormat.WEBP, 100, stream
                )
                val byteArray = stream.toByteArray()
                val photoRow = ContentValues()
                photoRow.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                )
                photoRow.put(
                    ContactsContract.CommonDataKinds.Photo.PHOTO,
                    byteArray
                )
                contactData.add(photoRow)
            }

            // The name is always passed; the other extras below are added only for fields that are
            // not empty.
            addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name)
            if (phone1.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone1)
                // The phone types come from phoneType, which holds the defaults set in onCreate
                // unless the label picker changed them.
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneType[0])
            }
            if (phone2.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone2)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, phoneType[1])
            }
            if (phone3.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phone3)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, phoneType[2])
            }
            if (email1.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email1)
                // The three emails are typed in a fixed way: the main field as work, the personal
                // field as home and the other field as other.
                addContactIntent.putExtra(
                    ContactsContract.Intents.Insert.EMAIL_TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK
                )
            }
            if (email2.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email2)
                addContactIntent.putExtra(
                    ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME
                )
            }
            if (email3.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email3)
                addContactIntent.putExtra(
                    ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER
                )
            }
            if (organization.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, organization)
            }
            if (jobTitle.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle)
            }
            if (address.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address)
                addContactIntent.putExtra(
                    ContactsContract.Intents.Insert.POSTAL_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
                )
            }
            if (note.isNotEmpty()) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, note)
            }

            if (site.isNotEmpty()) {
                val siteRow = ContentValues()
                siteRow.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                )
                siteRow.put(ContactsContract.CommonDataKinds.Website.URL, site)
                contactData.add(siteRow)
            }
            // The data list is attached only when it holds a photo or a website row.
            if (contactData.isNotEmpty()) {
                addContactIntent.putParcelableArrayListExtra(
                    ContactsContract.Intents.Insert.DATA, contactData
                )
            }
        }

        val user = signInController.auth?.currentUser
        val uid = user?.uid
        //uploading first side
        val tempFileFront = File(tempFiles[0])
        if (tempFileFront.exists()) {
            // For a vertical card the front is rotated by -90 degrees and rewritten in place,
            // before it is copied.
            if (hasBackSide) rotateAndSaveImage(tempFiles[0])
            //rename Front
            val frontImageName = buildFrontFileName(savedCardId, nextId)
            //pick the extDirFilesPath from system
            val extDirFilesPathCheck = getExtDirFilesPath()
            //throw error alert and exit activity
            if  (extDirFilesPathCheck ==  null) {
                showStorageDirError(this)
                return
            }
            val extDirFilesPath = extDirFilesPathCheck

            //build new frontPath
            val frontImageFilePath = extDirFilesPath + "/group_" + getActGroupId() + "/" + frontImageName
            val frontImageFile = File(frontImageFilePath)
            //write the frontImage to extDirFilesPath
            FileUtils.copyFile(
                tempFileFront,
                frontImageFile
            )
            val frontBucketPath = uid + "/group_" + getActGroupId() + "/" + frontImageName
            val firebaseStorage = FirebaseStorage.getInstance()
            val dbRef = firebaseStorage.reference.child(frontBucketPath)
            val metadata = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()
            val frontImageFileUri = CardUtils.getUriFromFile(activityContext, frontImageFile)
            if (frontImageFileUri != null) {
                val uploadTask = dbRef.putFile(frontImageFileUri, metadata)

                // The complete listener runs on success and on failure alike, so the temp front
                // file is deleted either way once the upload ends.
                uploadTask.addOnCompleteListener {
                    Log.i("MyLog", "uploadFrontImage - Complete")
                    if (!offlineMode) {
                        // Outside offline mode, an event tells subscribers that the new card's
                        // front upload has ended.
                        EventBus.getDefault().post(MessageHolder(
                            "new-added Card upload complete"))
                    }
                    FileUtils.deleteQuietly(tempFileFront)
                }
            }
        }

        //uploading the second side
        val tempFileBack = File(tempFiles[1])
        // A zero length also covers a cleared back page, because clearBackImage deletes the file.
        if (tempFileBack.length() != 0.toLong()) {
            // The back side gets the same rotation, naming, copy and upload as the front, with a
            // "_back" file name.
            if (hasBackSide) rotateAndSaveImage(tempFiles[1])
            //rename back
            val backImageName = buildBackFileName(savedCardId, nextId)
            //pick the extDirFilesPath from system property
            val extDirFilesPathCheck = getExtDirFilesPath()
            //throw error alert and exit activity
            if  (extDirFilesPathCheck ==  null) {
                showStorageDirError(this)
                return
            }
            val extDirFilesPath = extDirFilesPathCheck
            //build new backPath
            val backImageFilePath = extDirFilesPath + "/group_" + getActGroupId() + "/" + backImageName
            val backImageFile = File(backImageFilePath)
            //create new backImage in extDirFilesPath
            FileUtils.copyFile(
                tempFileBack,
                backImageFile
            )
            val backBucketPath = uid + "/group_" + getActGroupId() + "/" + backImageName
            val firebaseStorage = FirebaseStorage.getInstance()
            val dbRef = firebaseStorage.reference.child(backBucketPath)
            val metadata = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()

                val backImageFileUri = CardUtils.getUriFromFile(activityContext, backImageFile)

                if (backImageFileUri != null) {
                    val uploadTask = dbRef.putFile(
                        backImageFileUri,
                        metadata
                    )
                    // The success listener gets the storage reference, the metadata and the temp
                    // back file.
                    uploadTask.addOnSuccessListener(UploadBackImageListener(dbRef, metadata, tempFileBack))
                }
        } else FileUtils.deleteQuietly(tempFileBack)
        // The database upload starts after the rows above are written, so the uploaded file
        // includes this card.
        buildUploadThread(getActGroupId()).start()
        // With "Add" the contact editor opens under code 9010 and onActivityResult finishes the
        // screen on its return. Otherwise the screen finishes here through the hide animation and
        // its listener.
        if (policyLabel == "Add") {
            startActivityForResult(addContactIntent, 9010)
        } else {
            setResult(Activity.RESULT_OK)
            cameraMenuItem?.isEnabled = false
            addCardFab.startAnimation(fabHide)
        }
    }
    /**
     * The contact_add preference holds "Add", "DoNotAdd" or "Ask", and "Ask" is the default. Any
     * other stored value stops the save here.
     */
    private fun checkContactAddPolicy() {
        when (PreferenceManager.getDefaultSharedPreferences(activityContext)
            .getString(getString(R.string.contact_add_key), "Ask")) {
            "Add" -> saveNewCard("Add")
            "DoNotAdd" -> saveNewCard("DoNotAdd")
            "Ask" -> buildAddCardDialog().show()
        }
    }

    /**
     * Asks whether to also create a phone contact. With the checkbox ticked, the answer is stored
     * so that checkContactAddPolicy stops asking.
     */
    fun buildAddCardDialog(): MaterialDialog {
        return MaterialDialog(this)
            .message(R.string.string_dialog_contact_add_message)
            .checkBoxPrompt(R.string.do_not_ask_again) { }
            .positiveButton(R.string.pref_contact_add_do_add) {
                if(it.isCheckPromptChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                        .putString(getString(R.string.contact_add_key), "Add")
                        .apply()
                   }
                saveNewCard("Add")
             }
            .negativeButton(R.string.pref_contact_add_do_not_add) {
                if(it.isCheckPromptChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                        .putString(getString(R.string.contact_add_key), "DoNotAdd")
                        .apply()
                }
                saveNewCard("DoNotAdd")
            }
    }

    /**
     * The camera writes straight into the temp file of the current page, and code 2 then sends
     * that same file to crop.
     */
    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            CardUtils.getUriFromPath(activityContext, tempFiles[currentPage])
        )
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(
                intent,
                2
            )
        } else {
            MaterialDialog(this)
                .message(R.string.string_error_no_camera)
                .positiveButton(R.string.dialog_btn_text_err_no_camera_ok)
                .show()
        }
    }

    /**
     * Codes 18 and 9010 are handled before the result code check, so returning from the settings
     * screen or the contact editor acts even on cancel. The other codes need RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //returned from the app settings screen
        if (requestCode == 18) {
            requestCameraPermission()
            return
        }
        //returned from the contact insert screen
        if (requestCode == 9010) {
            setResult(Activity.RESULT_OK)
            cameraMenuItem?.isEnabled = false
            addCardFab.startAnimation(fabHide)
            return
        }
        if (resultCode != Activity.RESULT_OK) return
        // The crop screen is chosen by the fast-crop preference; both receive the same extras.
        val cropIntent: Class<*> = if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                getString(R.string.use_fast_crop_key), false
            )
        ) SmartCropActivity::class.java
        else CropActivity::class.java
        when (requestCode) {
            //picture taken from gallery
            1 -> {
                try {
                    val intent = Intent(activityContext, cropIntent)
                    intent.data = data?.data
                    intent.putExtra(AppConstants.resultFilePathKey, tempFiles[currentPage])
                    intent.putExtra(AppConstants.verticalCardKey, hasBackSide)
                    startActivityForResult(intent, 5)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activityContext, R.string.alert_default_error, Toast.LENGTH_SHORT).show()
                }
            }
            //camera returned
            2 -> {
                val intent = Intent(activityContext, cropIntent)
                //send file for cropActivity to modify it with crop
                intent.data = CardUtils.getUriFromPath(this, tempFiles[currentPage])
                intent.putExtra(AppConstants.resultFilePathKey, tempFiles[currentPage])
                intent.putExtra(AppConstants.verticalCardKey, hasBackSide)
                startActivityForResult(intent, 5)
            }
            //result obtained from crop activity
            5 -> {
                twoPagePager.adapter =
                    CardPagerAdapter(
                        supportFragmentManager,
                        tempFiles, hasBackSide
                    )
                twoPagePager.currentItem = currentPage
                // A back image now exists, so the swap and delete-back items are made available.
                if (currentPage == 1) {
                    pageSwapPending = true
                    rebuildMenu()
                }
            }
            //Google sign-in returned
            17 -> {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (result.isSuccess) {
                    signInController.firebaseAuthWithGoogle(result.signInAccount)
                } else Toast.makeText(this, getString(R.string.auth_not_signed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Keeps the menu for later group 1 changes and replaces the camera item's icon with a white
     * camera on the highlight color.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_card, menu)
        this.menu = menu
        cameraMenuItem = menu.findItem(R.id.action_camera)
        val menuItem = cameraMenuItem
        if (menuItem != null) {
            val cameraIcon = IconicsDrawable(activityContext, CommunityMaterial.Icon.cmd_camera)
            cameraIcon.colorRes(R.color.mdtp_white)
            cameraIcon.roundedCornersDp(2)
            cameraIcon.backgroundColor(ContextCompat.getColor(activityContext, R.color.highlight))
            cameraIcon.sizeDp(18)
            menuItem.icon = cameraIcon
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Ids 1001 and 1010 are the items added by rebuildMenu.
            1001 -> swapPages()
            1010 -> clearBackImage()
            // The toolbar up arrow takes the same save-or-discard path as the back key.
            android.R.id.home -> showSaveChoiceDialog()
            R.id.action_camera -> showCameraPermissionPrompt()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The photo source dialog is shown while the permissions preference is on, which is the
     * default; otherwise the camera path starts at once.
     */
    private fun showCameraPermissionPrompt() {
        val showPermissionExplanation = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(resources.getString(R.string.show_permissions), true)

        if (showPermissionExplanation) {
            PhotoSourceDialog(activityContext).create().show()
        } else checkCameraPermission()
    }

    /**
     * Deleting the back file makes saveNewCard treat the card as single-sided for upload, while
     * hasBackSide itself stays unchanged.
     */
    private fun clearBackImage() {
        FileUtils.deleteQuietly(File(tempFiles[1]))
        pageSwapPending = false
        // Both items are only disabled here, not removed; onPageSelected removes the group when
        // page 0 is shown.
        menu?.findItem(1001)?.isEnabled = false
        menu?.findItem(1010)?.isEnabled = false
        twoPagePager.adapter =
            CardPagerAdapter(
                supportFragmentManager,
                tempFiles, hasBackSide)
        twoPagePager.currentItem = currentPage
    }

    /**
     * Exchanges the front and back paths, so the image shown as the back becomes the front for
     * saving. The menu group is removed and the pager moves to page 1.
     */
    private fun swapPages() {
        val t = tempFiles[1]
        tempFiles[1] = tempFiles[0]
        tempFiles[0] = t

        twoPagePager.adapter =
            CardPagerAdapter(
                supportFragmentManager,
                tempFiles, hasBackSide)
        menu?.removeGroup(1)
        twoPagePager.currentItem = 1
    }

    /**
     * Without a rationale to show, the request goes straight to the system. After an earlier
     * denial, an explaining dialog comes first. Both paths use request code 18.
     */
    fun requestCameraPermission() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA
        )
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 18)
            return
        }
        //the user has already denied the permission once
        MaterialDialog(this)
            .title(R.string.app_name)
            .message(R.string.camera_permission_rationale)
            .positiveButton(R.string.ok_cancel_ok) { ActivityCompat.requestPermissions(this, permissions, 18) }
            .negativeButton(R.string.ok_cancel_cancel)
            .cancelOnTouchOutside(true)
            .cancelable(false)
            .show()
    }

    /**
     * An empty result, as when the request is interrupted, counts as a denial and shows the denial
     * dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != 18) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera()
        else buildPermissionDialog().show()
    }

    /**
     * On a denied camera permission, OK closes the screen, and the other button opens the app
     * settings under code 18.
     */
    private fun buildPermissionDialog(): MaterialDialog {
        val dialog = MaterialDialog(this)
            .title(R.string.app_name)
            .message(R.string.alert_dialog_permission_denied)
            .positiveButton(R.string.ok_cancel_ok) { finish() }
            .negativeButton(R.string.app_settings) { openAppSettings() }
        // Cancelling finishes the activity too; after the settings button it stays, so the return
        // under code 18 asks for the permission again.
        dialog.onCancel { finish() }
        return dialog
    }

    /**
     * Opens this app's system settings page; its return arrives in onActivityResult under code 18.
     */
    fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
        startActivityForResult(intent, 18)
    }

    /**
     * Sets the OK result with the chosen category's 0-based position, the same kind of index
     * onCreate reads and shifts by one. It then stores non-default phone labels and new custom
     * labels, and finishes, possibly after a recognition notice dialog.
     */
    fun finishWithResultAndClean() {
        val upIntent = Intent()
        val savedCardDao =  CardsDao(activityContext, dbName)
        //pass the result of category to use it in recycler
        upIntent.putExtra(AppConstants.categoryPositionKey, savedCardDao.indexOfCategory(categoryId, categoryFilter))
        if (isUserSigned) upIntent.putExtra("userSigned",isUserSigned)

        setResult(Activity.RESULT_OK, upIntent)
        //default labels are not stored
        if (phoneLabel[0] == getString(R.string.tv_label_phone_1))  phoneLabel[0] = ""
        if (phoneLabel[1] == getString(R.string.tv_label_phone_2))  phoneLabel[1] = ""
        if (phoneLabel[2] == getString(R.string.tv_label_phone_3))  phoneLabel[2] = ""
        if (phoneLabel[0].isNotEmpty() || phoneLabel[1].isNotEmpty() || phoneLabel[2].isNotEmpty()) {
            savedCardDao.insertPhoneLabels(savedCardId.toInt(), phoneLabel)
        }
        // A custom label is added only once: names already present in either database are skipped.
        for(element in customLabel) {
            if(element.isNotEmpty()) {
                if (!allCustomLabel.contains(element)) {
                    savedCardDao.addCustomLabel(element)
                }
            }
        }

        // The notice is skipped when a category was created here, since refreshOnResume is then
        // set, or when recognition is off or failed.
        if (!MainViewActivity.refreshOnResume && autoScan && recognitionOk) {
            val msg = resources.getString(R.string.text_recognition_message)
            MaterialDialog(this)
                .title(R.string.text_recognition_title)
                .message(text = msg)
                .positiveButton(R.string.ok_cancel_ok) { finish() }
                .cancelable(false)
                .cancelOnTouchOutside(false)
                .show()
        } else finish()
    }
    /**
     * Copies the label of one slot into its input hint; positions other than 0 to 2 are ignored.
     */
    private fun updatePhoneHint(position: Int) {
        when (position) {
            0 -> {
                phone1Input.hint = phoneLabel[0]
            }
            1 -> {
                phone2Input.hint = phoneLabel[1]
            }
            2 -> {
                phone3Input.hint = phoneLabel[2]
            }
        }
    }

    /**
     * The list holds the default labels, then the custom labels from the work and the personal
     * database, then a last row for typing a new label. allCustomLabel is reloaded on every open.
     */
    private fun showLabelPicker(position: Int) {
        val defaultLabels = resources.getStringArray(R.array.default_labels)
        val items = ArrayList<String>()
        Collections.addAll(items, *defaultLabels)
        val workLabelsDao = CardsDao(activityContext, AppConstants.workDbName)
        allCustomLabel = ArrayList()
        allCustomLabel.addAll(workLabelsDao.getCustomLabels())
        val personalLabelsDao = CardsDao(activityContext, AppConstants.personalDbName)
        allCustomLabel.addAll(personalLabelsDao.getCustomLabels())
        items.addAll(allCustomLabel)
        items.add(getString(R.string.custom_tag))

        val p = MaterialDialog(this)
        p.listItems(items = items) { _, index, text ->
            if (index == items.size - 1) {
                //the last item lets the user type a label of his own
                MaterialDialog(this@AddCardActivity).show {
                    input(waitForPositiveButton = true) { _, input ->
                        customLabel[position] = input.toString()
                        phoneLabel[position] = input.toString()
                        phoneType[position] = ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM
                        updatePhoneHint(position)
                    }
                    positiveButton(R.string.ok_cancel_ok)
                }
            } else {
                phoneLabel[position] = text.toString()
                // Rows below 5 are default labels with a fixed type; for example, row 2 gives
                // TYPE_MOBILE. Later rows are stored custom labels, which use the custom type.
                if (index < defaultPhoneType.size) {
                    phoneType[position] = defaultPhoneType[index]
                } else {
                    phoneType[position] = ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM
                    customLabel[position] = text.toString()
                }
                updatePhoneHint(position)
            }
        }

        p.show()
    }

    /**
     * Rejects a name that exists in any letter case. Otherwise it stores the name with its first
     * letter upper-cased, for example "clients" becomes "Clients", selects it and marks it as
     * pending so a discard removes it.
     */
    private fun addNewCategory(label: String) {
        val checkDb = CardsDao(activityContext, dbName)
        val categoryExists: Boolean = checkDb.hasCategoryIgnoreCase(label)
        if (categoryExists) {
            val categoryExistsText = resources.getString(R.string.error_label_exists) +
                    label + resources.getString(R.string.error_label_exists_2)
            val noticeSnackbar = Snackbar.make(addCardCoordinator,
                categoryExistsText,
                Snackbar.LENGTH_LONG)
            noticeSnackbar.show()
        } else {
            val labelLength = label.length
            categoryId = checkDb.insertCategory(
                label.substring(
                    0,
                    1
                ).uppercase(Locale.getDefault()) + label.substring(1, labelLength)
            ).toInt()
            pendingCategoryId = categoryId.toString()
            // The index gets one added because spinner row 0 is the hint.
            loadCategorySpinner(checkDb.indexOfCategory(categoryId, categoryFilter) + 1)
            // Tells the main screen to reload on resume; the flag also suppresses the recognition
            // notice in finishWithResultAndClean.
            MainViewActivity.refreshOnResume = true
        }
    }

    /**
     * Rotates the image file at path by -90 degrees and rewrites it in place as WEBP, at the image
     * quality preference, which defaults to "70". A null path does nothing.
     */
    private fun rotateAndSaveImage(path: String?) {
        val qualityPref = PreferenceManager.getDefaultSharedPreferences(this).getString(resources.getString(R.string.image_quality_key),"70")
        // The preference is parsed as an integer, so the stored value must be numeric.
        val quality = (qualityPref ?: "70").toInt()
        if (path != null) {
            try {
                val bitmap = CardUtils.loadRotatedBitmap(path, -90f)
                val webpOut = FileOutputStream(path)
                bitmap?.compress(Bitmap.CompressFormat.WEBP, quality, webpOut)
                webpOut.flush()
                webpOut.close()
                bitmap?.recycle()
            } catch ( e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both names join the inserted row id and the file id; the back name only adds "_back".
     */
    private fun buildFrontFileName(clId:Long, fieldId:Int):String {
        return "cid_" + clId + "_fid_" + fieldId + ".jpg"
    }
    private fun buildBackFileName(clId:Long, fieldId:Int):String {
        return "cid_" + clId + "_fid_" + fieldId + "_back.jpg"
    }

    /**
     * Deletes the front temp file and any back temp file, then runs the hide animation, whose end
     * removes the pending category and goes back.
     */
    fun discardTempFiles() {
        try {
            FileUtils.forceDelete(File(tempFiles[0]))
            val back = File(tempFiles[1])
            if (back.exists()) FileUtils.forceDelete(back)

        } catch (e: IOException) {
            e.printStackTrace()
        }
        fabHide.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                addCardFab.hide()
                deletePendingLabelAndExit()
            }
        })
        addCardFab.startAnimation(fabHide)
    }

    /**
     * Sends the prepared front image to the cloud text recognizer. A success fills the bottom
     * sheet, and a failure or a missing image shows a toast. The progress snackbar is dismissed in
     * both callbacks.
     */
    private fun recognizeText() {
        val noticeSnackbar = Snackbar.make(addCardCoordinator, getString(R.string.snackbar_recognition), Snackbar.LENGTH_LONG)
            noticeSnackbar.show()
        val options = FirebaseVisionCloudTextRecognizerOptions.Builder()
            .setModelType(2)
            .build()
        val detector = FirebaseVision.getInstance().getCloudTextRecognizer(options)
        if (visionImage != null) {
            detector.processImage(visionImage!!)
                .addOnSuccessListener { result ->
                    noticeSnackbar.dismiss()
                    showRecognizedText(result)
                }
                .addOnFailureListener { e ->
                    noticeSnackbar.dismiss()
                    Toast.makeText(this, R.string.text_recognition_failed, Toast.LENGTH_SHORT).show()
                    e.printStackTrace() }

        } else Toast.makeText(this, R.string.text_recognition_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Turns the sheet arrow as the sheet moves: progress 0 leaves it at 0 degrees, 0.5 gives -90
     * and 1 flips it to -180.
     */
    fun rotateArrow(progress: Float){
        imageViewArrow.rotation = (-180 * progress)
    }
    /**
     * Fills the bottom sheet with one row per recognized line and sizes the sheet to fit. A null
     * result clears recognitionOk and shows a toast.
     */
    private fun showRecognizedText(visionText: FirebaseVisionText?) {
        if (visionText == null) {
            recognitionOk = false
            Toast.makeText(this, R.string.text_recognition_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val arrowIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_chevron_up)
        arrowIcon.sizeDp(20)
        arrowIcon.colorRes(R.color.mdtp_white)
        arrowIcon.paddingDp(2)
        imageViewArrow.setImageDrawable(arrowIcon)

        val cross = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_plus)
        cross.sizeDp(20)
        cross.colorRes(R.color.mdtp_white)
        cross.paddingDp(2)
        imageViewClose.setImageDrawable(cross)
        imageViewClose.rotation = 45F

        // The arrow toggles the sheet. While it moves, the save button shrinks by the same
        // progress and vanishes at full expansion.
        imageViewArrow.setOnClickListener {
            bottomSheetLayout.toggle()
        }
        bottomSheetLayout.setOnProgressListener {
            rotateArrow(it)
            addCardFab.animate().scaleX(1 - it).scaleY(1 - it).setDuration(100).start()
        }
        // The close button collapses the sheet if it is open and then hides it entirely.
        imageViewClose.setOnClickListener {
            if (bottomSheetLayout.isExpanded()) bottomSheetLayout.collapse()
            bottomSheetLayout.visibility = View.GONE
        }
        val frameHeight = resources.getDimension(R.dimen.half_frame_height)
        val textRowSize = resources.getDimension(R.dimen.text_row_height)

        //text for insertion into db
        recognizedText = visionText.text

        //add the list to adapter
        val linesList = recognizedText.split(System.lineSeparator())

        // For example, with a 200 px half frame and 40 px rows, 10 lines give 600 px; a taller
        // result is cut to the screen height minus the top margin.
        var newHeight = frameHeight + textRowSize * linesList.size

        val maxHeight = DisplayUtils.getScreenHeight(this) - resources.getDimension(R.dimen.max_distance_from_top)
        if (newHeight > maxHeight) newHeight = maxHeight

        //set color from theme
        bottomSheetLayout.setBackgroundColor(CardUtils.getCardColor(this))
        val p = bottomSheetLayout.layoutParams as CoordinatorLayout.LayoutParams
        p.height = newHeight.toInt()
        bottomSheetLayout.layoutParams = p
        bottomSheetLayout.visibility = View.VISIBLE
        //set the list adapter
        bottomSheetAdapter = OcrResultHandler(this, linesList)
        // The sheet opens as soon as the list adapter is set.
        bottomSheetLayout.expand()
    }

    /**
     * Plays three animations on the pager in a chain: zoom the card, show the swipe hint, then
     * slide right to left. Each one starts from the end listener of the one before.
     */
    private fun playTutorialAnimation() {
        val displayCardAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_card)
        displayCardAnimation.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                val showSwipeAnimation = AnimationUtils.loadAnimation(
                    this@AddCardActivity,
                    R.anim.show_three_fingers
                )
                showSwipeAnimation.setAnimationListener(object: AnimationEndListener() {
                    override fun onAnimationEnd(animation: Animation) {
                        val swipeAnimation = AnimationUtils.loadAnimation(
                            this@AddCardActivity,
                            R.anim.scroll_right_to_left
                        )
                        twoPagePager.startAnimation(swipeAnimation)
                    }
                })
                twoPagePager.startAnimation(showSwipeAnimation)
            }
        })
        twoPagePager.startAnimation(displayCardAnimation)
    }
    /**
     * The stored counter goes up on each play, so the tutorial plays while the count is 0, 1 or 2,
     * which is three times in all.
     */
    private fun showTutorialOnce() {
        var helpCount = getSharedPref().getInt(
            AppConstants.addCardHelpCountKey,0)

        if (helpCount<=2) {
            playTutorialAnimation()
            helpCount++
            getSharedPref().edit().putInt(
                AppConstants.addCardHelpCountKey,helpCount).apply()
        }
    }
    /**
     * Back is consumed for both key actions but acts only on key down: it collapses an open sheet
     * first and otherwise shows the save-or-discard choice.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (bottomSheetLayout.isExpanded()) bottomSheetLayout.collapse()
                else showSaveChoiceDialog()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Requires the intent to carry the source image path, which the !! below turns into a crash
     * when it is missing. It also reads the vertical flag and category position, builds the UI,
     * and starts recognition when auto scan is on and the device is online.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        // activityContext must be set before the DAO, dialog and icon calls below that use it.
        activityContext = this

        setSupportActionBar(addCardToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appBar.setBackgroundColor(getAppBarColor())

        val halfScreenParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )
        // An empty view half the screen tall is sized here, in pixels.
        halfScreenParams.height = DisplayUtils.getScreenHeight(this) /  2
        blankHalfScreen.layoutParams = halfScreenParams

        val screenMetrics = resources.displayMetrics
        val screenWidth = screenMetrics.widthPixels

        hasBackSide = intent.getBooleanExtra(AppConstants.verticalCardKey, false)

        // The app bar height follows the card shape. For a 1080 px wide screen, a vertical card
        // gives 1080 / 2 * 9 / 5 = 972 and a horizontal one 1080 * 5 / 9 = 600. Integer division
        // runs left to right.
        val newHeight = if (hasBackSide) {
            screenWidth / 2 * 9 / 5
        } else {
            screenWidth * 5 / 9
        }
        val params = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT
        )

        params.height = newHeight
        appBar.layoutParams = params

        signInController = DbSyncPresenter(this)

        // The temp folder is created before the back path is taken, so the crop and camera steps
        // can write into it.
        tempFiles = Array(2) { "" }
        getTempFilePath().mkdirs()
        tempFiles[0] = intent.getStringExtra(
            AppConstants.sourceFilePathKey
        )!!
        tempFiles[1] = getTempFileBack().absolutePath
        twoPagePager.adapter = CardPagerAdapter(
            supportFragmentManager,
            tempFiles,
            hasBackSide
        )
        twoPagePager.setPageTransformer(true, DepthPageTransformer())
        pageIndicatorView.setViewPager(twoPagePager)

        val doneFabIcon = IconicsDrawable(this)
        doneFabIcon.icon(CommunityMaterial.Icon.cmd_check)
        doneFabIcon.colorRes(R.color.mdtp_white)
        doneFabIcon.sizeDp(18)
        doneFabIcon.paddingDp(2)
        addCardFab.setImageDrawable(doneFabIcon)
        addCardFab.hide()
        // Page 0 hides the swap and delete-back items; page 1 brings them back only after a back
        // image was cropped.
        twoPagePager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                setCurrentPage(position)
                when (position) {
                    0 -> {
                        menu?.removeGroup(1)
                    }
                    1 -> {
                        if (pageSwapPending) rebuildMenu()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
        //define fab transitions
        fabHide = AnimationUtils.loadAnimation(
            this,
            R.anim.fab_jump_to_right
        )
        fabShow = AnimationUtils.loadAnimation(
            this,
            R.anim.fab_jump_from_right
        )

        // Each time the save button finishes flying in, the tutorial gets a chance to play.
        fabShow.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                showTutorialOnce()
            }
        })

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val slideUp = AnimationUtils.loadAnimation(
            activityContext,
            R.anim.slide_up
        )
        slideUp.duration = 700
        // The content is hidden before the slide-up starts and shown again, so only the animation
        // reveals it.
        addCardMainContent.visibility = View.INVISIBLE
        addCardMainContent.startAnimation(slideUp)
        addCardMainContent.visibility = View.VISIBLE
        fabShow.duration = 1200
        addCardFab.startAnimation(fabShow)
        addCardFab.show()
        // dbName must be set before the spinner load below, which queries it.
        dbName = getActDbName()
        this.categoryFilter = PreferenceManager.getDefaultSharedPreferences(this).getString(
            resources.getString(R.string.category_filter_key), "2") ?: "2"
        categoryIndex = intent.getIntExtra(AppConstants.categoryPositionKey,0)
        // A position of -1 becomes 0, so the spinner starts on row 1, the first real category, and
        // never on the hint row.
        if(categoryIndex == -1) categoryIndex+=1
        loadCategorySpinner(categoryIndex+1)
        spinnerCategory.onItemSelectedListener = spinnerListener
        //object for controlling tags (store and display current selection)
        tagController = TagSpinnerController(this)

        val editIcon = IconicsDrawable(activityContext, CommunityMaterial.Icon2.cmd_pencil)
        editIcon.sizeDp(24)
        editIcon.paddingDp(4)
        editIcon.color(CardUtils.getToolbarColor(activityContext))
        imgEditLabel1.setImageDrawable(editIcon)
        imgEditLabel2.setImageDrawable(editIcon)
        imgEditLabel3.setImageDrawable(editIcon)

        phoneLabel = arrayOf(
            getString(R.string.tv_label_phone_1),
            getString(R.string.tv_label_phone_2),
            getString(R.string.tv_label_phone_3)
        )
        phone1Input.hint = phoneLabel[0]
        phone2Input.hint = phoneLabel[1]
        phone3Input.hint = phoneLabel[2]
        customLabel = arrayOf(
            "", "", ""
        )

        defaultPhoneType = arrayOf(
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
            ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
        // The first phone defaults to work and the other two to other, until the label picker
        // changes them.
        phoneType = arrayOf(
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)

        val socialLinkIcon = IconicsDrawable(activityContext, CommunityMaterial.Icon2.cmd_plus)
        socialLinkIcon.sizeDp(24)
        socialLinkIcon.color(CardUtils.getToolbarColor(activityContext))
        imgAddSnLink.setImageDrawable(socialLinkIcon)

        snController = SocialLinkEditor(this)
        // offlineMode decides whether a missing network interrupts the save and whether the front
        // upload posts its event.
        offlineMode = getSharedPref().getBoolean("offlineMode", false)

        autoScan = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(resources.getString(R.string.auto_start_recognition), true)

        if (autoScan) {
            if (NetworkChecker(this).isConnected) {
                val file = File(tempFiles[0])
                val fileUri = CardUtils.getUriFromFile(this, file)
                if (fileUri != null) {
                    try {
                        // The front image must be loaded before recognizeText, which needs
                        // visionImage. A read failure is printed and recognition is skipped.
                        visionImage = FirebaseVisionImage.fromFilePath(this, fileUri)
                        recognizeText()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Without network, auto scan is skipped with a notice; recognitionOk stays true.
                MaterialDialog(this).title(R.string.no_internet)
                    .message(R.string.connection_required)
                    .positiveButton(R.string.ok_cancel_ok)
                    .show()
            }
        }

        //add expander for additional EditTexts
        val icon = IconicsDrawable(activityContext, CommunityMaterial.Icon.cmd_chevron_down)
        icon.color(CardUtils.getToolbarColor(activityContext))
        icon.sizeDp(20)
        icon.paddingDp(4)
        imgEmailsExpand.setImageDrawable(icon)
        belowEmailsContainer.setBackgroundColor(CardUtils.getBackgroundColor(activityContext))

        val initialTranslation = resources.getDimension(R.dimen.emails_translation_distance)

        // Each tap flips the arrow and slides the block below the emails by the dimension value or
        // back to 0. The state flag changes only after both animations have started.
        btnEmailsExpand.setOnClickListener {
            if (!emailsExpanded) {
                btnEmailsExpand.animate().rotation(180f).setDuration(600).start()
                belowEmailsContainer.animate()
                    .translationY(initialTranslation)
                    .setDuration(600)
                    .start()
            } else {
                btnEmailsExpand.animate().rotation(0f).setDuration(400).start()
                belowEmailsContainer.animate()
                    .translationY(0f)
                    .setDuration(400)
                    .start()
            }
            emailsExpanded = !emailsExpanded
        }
    }

    companion object {
        // How TextEntryCallback and InputConfirmListener reach the private phone label state
        fun getPhoneLabel(activity: AddCardActivity) = activity.phoneLabel
        fun getCustomLabel(activity: AddCardActivity) = activity.customLabel
        fun getPhoneType(activity: AddCardActivity) = activity.phoneType
        fun getDefaultPhoneType(activity: AddCardActivity) = activity.defaultPhoneType
        fun updatePhoneHintFor(activity: AddCardActivity, position: Int) = activity.updatePhoneHint(position)
    }
}

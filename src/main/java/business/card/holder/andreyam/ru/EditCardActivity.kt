/*
 * Edits a stored card: it loads the card's fields, photos, phone labels, extra emails and social
 * links into a form, lets the user replace or swap the front and back images, and writes
 * everything back to SQLite and cloud storage. onCreate copies or downloads the images into two
 * temp files, whose paths sit in tempFiles (0 front, 1 back), and the pager fragments read
 * companion-object state to show them. A new photo goes from gallery or camera (request 1 or 2) to
 * a crop activity (request 3), then into the temp file, and the pager is refreshed. Saving runs
 * fabClick, then saveCard, then the hide animation, then saveAndFinish.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cardmove.CardPagerAdapter
import app.backup.SocialLinkEditor
import app.backup.TagSpinnerController
import app.cards.dao.CardsDao
import app.cards.dao.SearchDao
import app.database.SearchDatabaseHelper
import app.model.SearchCard
import app.dialogs.PhotoSourceDialog
import app.model2.SNLinks as SocialLinks
import app.cardholder.task.MessageHolder
import app.cardholder.task.SearchIndexTask
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.DepthPageTransformer
import app.imageutil.DisplayUtils
import app.imageutil.GlideHelper
import app.imageutil.NetworkChecker
import app.imageutil.RotateTransformation
import app.imageutil.finishActivityByError
import app.imageutil.showStorageError
import business.card.holder.andreyam.ru.preferences.SettingsActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable
import kotlinx.android.synthetic.main.activity_add_card.*
import kotlinx.android.synthetic.main.fragment_add_card.*
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class EditCardActivity : BaseActivity(), PhotoSourceDialog.Callbacks.Listener {

    /**
     * Set by cancelEditing when a back-image change is undone; together with backPending it makes
     * saveCard delete the stored back image. A new back crop clears it again.
     */
    private var cancelled: Boolean = false

    /**
     * Whether the extra-email block is slid open; the expand button's click handler toggles it.
     */
    private var emailsExpanded: Boolean = false
    private var appContext: Context = this

    private var optionsMenu: Menu? = null
    private var cameraMenuItem: MenuItem? = null
    private var tagController: TagSpinnerController? = null

    private lateinit var dbName: String

    /**
     * Position of the card's category among the group's categories when editing began;
     * saveAndFinish compares the final position with it to decide whether MainViewActivity must
     * refresh.
     */
    private var defaultCategoryIndex = 0
    /**
     * File id used in the card's current image names; when images change, saveCard names the new
     * ones with maxCardFileId + 1 instead.
     */
    var cardId : Int = 0
    private var cardGroup = 0
    /**
     * Name when editing began; fabClick restores it after a failed duplicate check, and saveCard
     * replaces it once the name is changed.
     */
    private var originalName = ""
    /**
     * Category group passed to the DAO queries; onCreate overwrites it from preferences, with "2"
     * when unset.
     */
    var defaultGroupId = "2"

    /**
     * Temp copies of the front and back images; tempFiles holds their absolute paths at indexes 0
     * and 1.
     */
    var tempFrontFile: File? = null
    var tempBackFile: File? = null
    private var tempFiles: Array<String>? = null
    /**
     * Pager page last selected, 0 for the front and 1 for the back; it picks which temp file a new
     * photo is written to.
     */
    private var currentPhotoIndex = 0

    /**
     * Hints of the three phone fields; loadPhoneLabels fills them with defaults and then replaces
     * each with a stored label when one exists.
     */
    lateinit var phoneLabels: Array<String>
    /**
     * Labels the user typed for each phone field; saveAndFinish stores the non-empty ones that are
     * not already known as new custom labels.
     */
    lateinit var customLabels: Array<String>
    private var defaultPhoneTypes = arrayOf<Int>()
    var phoneTypes = arrayOf<Int>()
    /**
     * Custom labels from both databases, filled when the label picker opens; saveAndFinish uses
     * them to skip labels that are already stored.
     */
    private var allCustomLabels = arrayListOf<String>()
    /**
     * True when loadPhoneLabels found any stored label, so saveAndFinish updates the label row
     * instead of inserting one.
     */
    var hasCustomPhoneLabels = false
    var phoneLabelChanged = false
    /**
     * Extra emails as loaded; when both are empty no row exists yet, so saveCard inserts instead
     * of updating.
     */
    var personalEmail = ""
    var otherEmail  = ""


    var fabHideAnimation: Animation? = null
    var fabShowAnimation: Animation? = null
    var progressDialog: MaterialDialog? = null
    var socialController: SocialLinkEditor? = null
    var socialLinks = ArrayList<SocialLinks>()


    /**
     * Front image replaced or swapped; together with photoChanged it makes saveCard rewrite and
     * upload the images under a new file id.
     */
    var frontEdited = false
    private var photoChanged = false

    /**
     * Position 0 holds the "new category" hint, so callers pass a category index plus one; for
     * example, index 2 from indexOfCategory is shown at spinner position 3.
     */
    private fun setupCategorySpinner(selection: Int) {

        val cardsDao = CardsDao(appContext, dbName)

        val categories = ArrayList<String>()
        categories.add(0, this.resources!!.getString(R.string.newCardHintText))
        categories.addAll(cardsDao.getCategoryNames(defaultGroupId))

        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCategory.adapter = dataAdapter
        spinnerCategory.setSelection(selection)

    }

    var categoryId: Int = 0
    var categoryPosition: Int = 0
    // id только что добавленной категории; "nothing" - новой категории нет
    var categoryName: String = "nothing"

    /**
     * Position 0 opens the add-category dialog instead of selecting anything; any other position
     * resolves the category id from its displayed name.
     */
    private val categorySelectListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(av: AdapterView<*>, arg1: View?, which: Int, id: Long) {

            if (which == 0) {
                showAddCategoryDialog()
            } else {

                categoryPosition = which
                val selectedCategory = av.getItemAtPosition(which).toString()
                val cardsDao = CardsDao(appContext, dbName)
                categoryId = cardsDao.getCategoryId(selectedCategory)
            }
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {}

    }

    /**
     * Процедура добавления новой категории записи.
     */

    fun showAddCategoryDialog() {

        // Cancelling restores the previous spinner position, so the hint row does not stay
        // selected. The input callback runs only on the positive button, and a name that fails
        // isFirstCharNotSpace is rejected with a snackbar.
        MaterialDialog(appContext).show {

            title(R.string.dialog_add_category_title)
            onCancel { spinnerCategory.setSelection(categoryPosition) }

            input(hintRes = R.string.dialog_add_category_hint, inputType = InputType.TYPE_CLASS_TEXT, waitForPositiveButton = true) { addCAtDialog, text ->
                addCAtDialog.setActionButtonEnabled(WhichButton.POSITIVE, text.isNotEmpty())

                if (CardUtils.isFirstCharNotSpace(text.toString())){
                    addNewCategory(text.toString())
                }else{
                    Snackbar.make(findViewById(R.id.addCardCoordinator), resources.getString(R.string.err_add_cat_errdata), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The demo card (frontChildName equals AppConstants.zeroString) is never saved; the FAB only
     * exits.
     */
    fun fabClick(v: View) {

        if (frontChildName == AppConstants.zeroString) {

            cancelAndExit()

        } else {

            // Queues each stored link whose id matches a network but whose link differs from that
            // network's address. This runs before the save below, which reads the queue.
            object : Thread() {
                override fun run() {

                    val oldSocialData = socialController!!.collectLinks()
                    socialController!!.tags.clear()

                    for (j in 0 until socialController!!.accounts.size) {

                        for (i in 0 until oldSocialData.size) {

                            if (oldSocialData[i].id == socialController!!.accounts[j].id) {

                                if (oldSocialData[i].link != socialController!!.accounts[j].address) {

                                    socialController!!.tags.add(oldSocialData[i])

                                }
                            }
                        }
                    }

                }
            }.run()

            // Если сохраняем данные - выполняем исчезновение фона
            fabHideAnimation!!.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    saveAndFinish()
                }
            })

            // An empty name only shows a toast, although the social queue above and the animation
            // listener are already set.
            val cardName = etNewCardName!!.text.toString()

            if (cardName.isEmpty()) {

                Toast.makeText(appContext, R.string.ecard_name_empty_text, Toast.LENGTH_LONG).show()
            } else {

                // The card is first renamed to a placeholder so that hasCardNamed cannot match the
                // card's own current name; saving an unchanged name therefore finds no clash and
                // proceeds.
                val cardsDao = CardsDao(appContext, dbName)

                // старое имя переименовать
                cardsDao.renameCard(editCardId, "temp_name")

                // проверить наличие нового имени в БД

                if (cardsDao.hasCardNamed(cardName)) {

                    Toast.makeText(appContext, R.string.dialog_add_card_already, Toast.LENGTH_LONG).show()
                    // On a clash the original name is put back, leaving the database as it was.
                    cardsDao.renameCard(editCardId, originalName)

                } else {

                    // Any argument other than "Add" makes saveCard start the hide animation, and
                    // the listener attached above then runs saveAndFinish.
                    saveCard("DoNotAdd")
                }
            }
        }
    }

    /**
     * App bar height follows the card's aspect ratio: width × 5/9 for a horizontal card, or (width
     * / 2) × 9/5 when isLandscape. In integer arithmetic a width of 1080 gives 600, or 540 × 9 / 5
     * = 972.
     */
    fun updateAppBarHeight() {

        val screenWidth = resources.displayMetrics.widthPixels

        var barHeight = (screenWidth * 5 / 9)

        if (isLandscape) {

            barHeight = screenWidth / 2
            barHeight = barHeight * 9 / 5
        }

        val params = CoordinatorLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.height = barHeight
        findViewById<AppBarLayout>(R.id.appBar).setLayoutParams(params)
    }

    /**
     * Front image name built from the row id and file id, e.g. ("12", 7) gives "cid_12_fid_7.jpg".
     */
    fun buildBackFileName(rowId: String, fileId: Int): String {
        return "cid_" + rowId + "_fid_" + fileId + ".jpg"
    }

    /**
     * Back image name in the same pattern with "_back", e.g. ("12", 7) gives
     * "cid_12_fid_7_back.jpg".
     */
    fun buildBackImageName(rowId: String, fileId: Int): String {
        return "cid_" + rowId + "_fid_" + fileId + "_back.jpg"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 10 is the return from the app's system settings page opened by openAppSettings;
        // the camera permission is requested again, whatever the result code.
        if (requestCode == 10) {

            this.requestCameraPermission()

            return
        }

        // Request 9010 sets RESULT_OK and starts the hide animation; what runs when it ends is
        // whichever listener was last attached to fabHideAnimation.
        if (requestCode == 9010 ) {
            setResult(Activity.RESULT_OK)
            cameraMenuItem?.isEnabled = false
            addCardFab.startAnimation(fabHideAnimation)
            return
        }

        // A crop screen is chosen only for OK results: SmartCropActivity when the smart-crop
        // preference is on, otherwise CropActivity.
        var c: Class<*>? = null

        if (resultCode == Activity.RESULT_OK) {

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.sett_smart_crop_switch), false)) {
                c = SmartCropActivity::class.java
            } else {
                c = CropActivity::class.java
            }
        }

        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {

                // Gallery result: the picked Uri goes to the crop screen together with the temp
                // path of the current page, which the crop screen writes its output to.
                1 -> {
                    try {
                        val cropIntent = Intent(appContext, c)
                        cropIntent.data = data?.data
                        cropIntent.putExtra(AppConstants.resultFilePathKey, tempFiles!![currentPhotoIndex])
                        cropIntent.putExtra(AppConstants.verticalCardKey, isLandscape)
                        startActivityForResult(cropIntent, 3)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(appContext, R.string.crop_error, Toast.LENGTH_SHORT).show()
                    }
                }
                // Camera result: openCamera had the photo written to the current page's temp file,
                // so that file is both the crop source and its destination.
                2 -> {
                    val cameraCropIntent = Intent(appContext, c)
                    val cameraPhotoUri = CardUtils.getUriFromPath(this, tempFiles!!.get(currentPhotoIndex))
                    cameraCropIntent.data = cameraPhotoUri
                    cameraCropIntent.putExtra(AppConstants.resultFilePathKey, tempFiles!!.get(currentPhotoIndex))
                    cameraCropIntent.putExtra(AppConstants.verticalCardKey, isLandscape)
                    startActivityForResult(cameraCropIntent, 3)
                }

                // Crop result. On the front page, the returned orientation flag replaces
                // isLandscape and resizes the app bar. On the back page, the swap and cancel menu
                // items appear. The pager is then rebuilt so that it rereads the temp files.
                3 -> {

                    when (currentPhotoIndex) {
                        0 -> {
                            frontEdited = true
                            data?.let {
                                isLandscape = it.getBooleanExtra(AppConstants.verticalCardKey, false)
                                updateAppBarHeight()
                            }
                        }
                        1 -> {
                            photoChanged = true
                            cancelled = false
                            refreshMenu()
                        }
                    }

                    val pagerAdapter = CardPagerAdapter(supportFragmentManager, tempFiles!!, isLandscape)
                    twoPagePager.adapter = pagerAdapter
                    twoPagePager.setCurrentItem(currentPhotoIndex)
                }
            }
        }
    }

    // меняем местами переднюю и заднюю стороны карты
    private fun swapImages() {

        // Three copies through a scratch file exchange the two images while keeping both temp
        // paths, so tempFiles stays valid; removing menu group 1 hides swap and cancel until
        // refreshMenu adds them again.
        val tempFile = File.createTempFile("temp_box_", ".jpg", getTempFilePath())

        FileUtils.copyFile(tempFrontFile!!, tempFile)
        FileUtils.copyFile(tempBackFile!!, tempFrontFile!!)
        FileUtils.copyFile(tempFile, tempBackFile!!)
        FileUtils.deleteQuietly(tempFile)

        val pagerAdapter = CardPagerAdapter(supportFragmentManager, tempFiles!!, isLandscape)
        twoPagePager.adapter = pagerAdapter
        optionsMenu?.removeGroup(1)
        twoPagePager.setCurrentItem(1)

        frontEdited = true
        photoChanged = true

    }

    /**
     * Starts SearchIndexTask, reports the final category position, file id, name and orientation
     * to the caller, then stores phone and custom labels before deleting the temp files and
     * finishing.
     */
    private fun saveAndFinish() {

        SearchIndexTask(this).execute(SearchDatabaseHelper(this))

        val cardsDao = CardsDao(appContext, dbName)
        val newCardCategory = cardsDao.indexOfCategory(categoryId, defaultGroupId)

        val returnIntent = Intent()
        returnIntent.putExtra(AppConstants.categoryPositionKey, newCardCategory)
        returnIntent.putExtra(AppConstants.cardFileIdKey, editCardFileId)
        returnIntent.putExtra(AppConstants.editCardNameKey, originalName)
        returnIntent.putExtra(AppConstants.verticalCardKey, isLandscape)
        setResult(Activity.RESULT_OK, returnIntent)

        // A changed category makes MainViewActivity refresh on resume and open the new category's
        // page.
        if (newCardCategory != defaultCategoryIndex) {
            MainViewActivity.refreshOnResume = true
            MainViewActivity.pendingPage = newCardCategory
        }

        // Labels that still equal the built-in defaults are stored as empty strings.
        if (this.phoneLabels[0] == this.getString(R.string.tv_label_phone_1)) this.phoneLabels[0] = ""
        if (this.phoneLabels[1] == this.getString(R.string.tv_label_phone_2)) this.phoneLabels[1] = ""
        if (this.phoneLabels[2] == this.getString(R.string.tv_label_phone_3)) this.phoneLabels[2] = ""


        // Labels are written only if a hint changed: updatePhoneLabels when stored labels existed,
        // otherwise a new row keyed by the card id.
        if (phoneLabelChanged) {
            if (hasCustomPhoneLabels) {
                cardsDao.updatePhoneLabels(editCardId, phoneLabels)
            } else {
                cardsDao.insertPhoneLabels(java.lang.Integer.parseInt(editCardId), phoneLabels)
            }
        }

        for (label in this.customLabels) {
            if (label.isNotEmpty()) {
                if (!allCustomLabels.contains(label)) {
                    cardsDao.addCustomLabel(label)
                }
            }
        }
        deleteTempFiles()
        finish()
    }

    /**
     * Loads the network list on first use, then offers the network names; the chosen index maps
     * straight back into accounts, and a row is added with that network's id and address.
     */
    fun addSnLink(v: View) {

        if (socialController!!.accounts.size == 0) {

            val cardsDao = CardsDao(appContext, getActDbName())

            socialController!!.accounts = cardsDao.socialNetworks
        }

        val menuList = ArrayList<String>()

        for (i in 0 until socialController!!.accounts.size) {

            menuList.add(i, socialController!!.accounts[i].name)
        }

        MaterialDialog(this)
            .show {
                listItems(items = menuList) { dialog, index, text ->
                    socialController!!.addSocialLink(
                        socialController!!.accounts[index].id,
                        socialController!!.accounts[index].address)
                }
            }
    }

    /**
     * Writes the form to the database and, when images changed, to files and cloud storage.
     * newCardId is one above the largest file id, so the new image names differ from every
     * existing one.
     */
    fun saveCard(whatToDo: String) {

        val cardsDao = CardsDao(appContext, dbName)
        val newCardId = cardsDao.maxCardFileId + 1

        val currentName = etNewCardName!!.text.toString()
        val currentPersonalEmail = etNewCardEmailPersonal!!.text.toString()
        val currentOtherEmail = etNewCardEmailOther!!.text.toString()

        // If the card had no extra emails, a row is inserted; otherwise only non-empty fields are
        // updated, so clearing an email field leaves the stored value.
        if ((currentPersonalEmail.isNotEmpty()) || (currentOtherEmail.isNotEmpty())) {

            if (personalEmail.isEmpty() && otherEmail.isEmpty()) {

                val fileId = java.lang.Long.parseLong(editCardId)

                cardsDao.insertExtraEmails(fileId, currentPersonalEmail, currentOtherEmail)
            } else {

                if (currentPersonalEmail.isNotEmpty()) cardsDao.setPersonalEmail(editCardId, currentPersonalEmail)
                if (currentOtherEmail.isNotEmpty()) cardsDao.setOtherEmail(editCardId, currentOtherEmail)
            }
        }

        // Сохранение изображений, если:
        // 1) Изменено изображение переда карты
        // 2) Изменено изображение задней стороны карты

        if (frontEdited || photoChanged) { saveCardImages(newCardId) }

        // если изменение задней стороны отменено -
        // удалить её из облака и с устройства

        if (cancelled && backPending) {

            backRef?.delete()

            FileUtils.deleteQuietly(File(backLocalPath))
        }

        // Сохраняем имя в SQLite, если уже оно было в БД и изменено
        // обновить имя в поисковой БД: поменять  старое на новое

        if (currentName != originalName) {

            val f = getSharedPref()
            val editor = f.edit()
            editor.putBoolean(AppConstants.updateKey, true)
            editor.apply()

            val recentSearchDao = SearchDao(appContext)
            recentSearchDao.deleteRecentSearch(originalName)

            originalName = currentName
        }

        // The card keeps its old file id unless the images were rewritten under newCardId.
        val currentCard = SearchCard()

        if (frontEdited || photoChanged) {
            currentCard.cardId = newCardId
        } else {
            currentCard.cardId = cardId
        }

        currentCard.name = currentName
        currentCard.groupId = categoryId
        currentCard.organization = tagController!!.tagOne
        currentCard.officePosition = tagController!!.tagTwo
        // Form fields go into SearchCard columns by position, not by their names: phone 1 in
        // address, note in title, phone 2 in note, phone 3 in email, email in fax, site in phone,
        // organization in mobile, position in website and address in tag. All except the first two
        // pass through encryptField, and onCreate reads them back in the same layout.
        currentCard.address = etNewCardPhone1!!.text.toString()
        currentCard.title = etNewCardNote!!.text.toString()
        currentCard.note = CardUtils.encryptField(etNewCardPhone2!!.text.toString())
        currentCard.email = CardUtils.encryptField(etNewCardPhone3!!.text.toString())
        currentCard.fax = CardUtils.encryptField(etNewCardEmail!!.text.toString())
        currentCard.phone = CardUtils.encryptField(etNewCardSite!!.text.toString())
        currentCard.mobile = CardUtils.encryptField(etNewCardOrg!!.text.toString())
        currentCard.website = CardUtils.encryptField(etNewCardPos!!.text.toString())
        currentCard.tag = CardUtils.encryptField(etNewCardAddress!!.text.toString())

        cardsDao.updateCard(editCardId, currentCard)

        // The vertical flag is written only when it differs from the stored one.
        if (isLandscape) {
            if (!cardsDao.isVerticalFlagSet(editCardId)) {
                cardsDao.setVerticalFlag(editCardId, 1)
            }
        } else {
            if (cardsDao.isVerticalFlagSet(editCardId)) {
                cardsDao.setVerticalFlag(editCardId, 0)
            }
        }

        // Stored social links are deleted in both branches; the links queued in fabClick are then
        // inserted when there are any.
        if (socialController!!.tags.size != 0) {

            cardsDao.deleteSocialLinks(editCardId)

            val fileId = java.lang.Long.parseLong(editCardId)

            cardsDao.insertSocialLinks(fileId, socialController!!.tags)
        } else {

            cardsDao.deleteSocialLinks(editCardId)
        }

        // пробуем загрузить базу
        uploadDatabase(getActGroupId())

        if (whatToDo != "Add") {
            cameraMenuItem?.isEnabled = false
            addCardFab!!.startAnimation(fabHideAnimation)
        }
    }

    /**
     * Points frontRef at frontChildName and backRef at "<uid>/group_<group>/<back name>", then
     * asks for the back's metadata. OnUploadSuccess or OnUploadFailure sets backPending only when
     * the answer arrives, so code that runs before then sees its earlier value.
     */
    fun refreshCardFromDb(scardid: String, newCardId: Int) {

        var storageRoot = FirebaseStorage.getInstance().reference

        frontRef = storageRoot.child(frontChildName)

        backChildName = "${FirebaseAuth.getInstance().currentUser?.uid}/group_" + getActGroupId() + "/" + buildBackImageName(scardid, newCardId)

        storageRoot = FirebaseStorage.getInstance().reference

        backRef = storageRoot.child(backChildName)

        // проверяем, есть ли в облаке задняя сторона
        backRef?.metadata
            ?.addOnSuccessListener(OnUploadSuccess)
            ?.addOnFailureListener(OnUploadFailure)
    }

    /**
     * Opens the camera directly when the permission is already granted; otherwise it asks, and
     * onRequestPermissionsResult opens the camera if the permission is granted.
     */
    fun requestCamera() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            openCamera()
        }
    }

    /**
     * With no rationale to show, the system request goes out at once; otherwise a dialog explains
     * first and its OK button makes the same request. Both use request code 10.
     */
    fun requestCameraPermission() {

        val permissions = arrayOf(Manifest.permission.CAMERA)
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 10)
            return
        }

        MaterialDialog(this)
            .show {
                title(R.string.app_name)
                message(R.string.permission_camera_message)
                positiveButton(R.string.ok) {
                    ActivityCompat.requestPermissions(this@EditCardActivity, permissions, 10)
                }
                negativeButton(R.string.cancel)
                cancelOnTouchOutside(true)
                cancelable(false)
            }
    }

    fun openAppSettings() {
        startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), 10)
    }

    /**
     * The capture is written to the temp file of the current page, which is why request 2 in
     * onActivityResult reads that path rather than the returned data.
     */
    fun openCamera() {

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CardUtils.getUriFromPath(appContext, tempFiles!![currentPhotoIndex]))

        try {
            startActivityForResult(cameraIntent, 2)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            MaterialDialog(appContext).show {
                message(R.string.camera_not_found)
                positiveButton(R.string.close)
            }
        }
    }

    fun editFirstPhoneLabel(v: View) = showPhoneLabelPicker(0)

    fun editSecondPhoneLabel(v: View) = showPhoneLabelPicker(1)

    fun editThirdPhoneLabel(v: View) = showPhoneLabelPicker(2)

    /**
     * The list holds the built-in labels, then custom labels from the work and personal databases,
     * then an "add new" entry. The last index opens a text input whose value becomes both the
     * custom label and the shown label for that phone; any other entry only changes the shown
     * label.
     */
    private fun showPhoneLabelPicker(whichPhoneIndex: Int) {

        val defLabelsArray = this.resources.getStringArray(R.array.default_labels)
        val defLabelsList = arrayListOf<String>()
        Collections.addAll(defLabelsList, *defLabelsArray)

        val workLabelsDao = CardsDao(appContext, AppConstants.workDbName)
        allCustomLabels = arrayListOf()
        allCustomLabels.addAll(workLabelsDao.getCustomLabels())

        val personalLabelsDao = CardsDao(appContext, AppConstants.personalDbName)
        allCustomLabels.addAll(personalLabelsDao.getCustomLabels())

        defLabelsList.addAll(allCustomLabels)
        defLabelsList.add(getString(R.string.add_self_new))

        MaterialDialog(this).show {
            listItems(items = defLabelsList) { dialog, index, text ->
                if (index == defLabelsList.size - 1) {
                    // последний пункт - ввод собственного ярлыка
                    MaterialDialog(appContext).show {
                        input(waitForPositiveButton = true) { inputDialog, input ->
                            customLabels[whichPhoneIndex] = input.toString()
                            phoneLabels[whichPhoneIndex] = input.toString()
                            updatePhoneHint(whichPhoneIndex)
                        }
                        positiveButton(R.string.ok)
                    }
                } else {
                    phoneLabels[whichPhoneIndex] = text.toString()
                    updatePhoneHint(whichPhoneIndex)
                }
            }
        }
    }

    /**
     * Adds a category. The first character is upper-cased, e.g. "taxi" becomes
     * "Taxi". The call site passes only names accepted by isValidCategoryName.
     */
    fun addNewCategory(newCategoryName: String) {

        val cardsDao = CardsDao(appContext, dbName)

        if (cardsDao.hasCategoryIgnoreCase(newCategoryName)) {

            Snackbar.make(findViewById(R.id.addCardCoordinator), resources.getString(R.string.err_add_cat_in_db1) + newCategoryName + resources.getString(R.string.err_add_cat_in_db2), Snackbar.LENGTH_LONG).show()
        } else {

            val nameHead = newCategoryName.substring(0, 1)
            val nameRest = newCategoryName.substring(1)
            val upperFirstLetter = nameHead.toUpperCase(Locale.getDefault())
            // The new id is kept in categoryName so closeActivity can delete the category if
            // editing is abandoned; the spinner is rebuilt with the new entry selected at index +
            // 1, and the main list is told to open its page.
            categoryId = cardsDao.insertCategory(upperFirstLetter+nameRest).toInt()
            categoryName = categoryId.toString()
            val newPos = cardsDao.indexOfCategory(categoryId, defaultGroupId)
            setupCategorySpinner(newPos + 1)
            MainViewActivity.pendingPage = newPos
        }
    }

    /**
     * Any hint change, even to the same text, sets phoneLabelChanged.
     */
    fun updatePhoneHint(labelId: Int) {

        when (labelId) {

            0 -> findViewById<TextInputLayout>(R.id.phone1Input).setHint(phoneLabels[0])
            1 -> findViewById<TextInputLayout>(R.id.phone2Input).setHint(phoneLabels[1])
            2 -> findViewById<TextInputLayout>(R.id.phone3Input).setHint(phoneLabels[2])
        }
        phoneLabelChanged = true
    }

    /**
     * Starts from the three default hints and replaces each with the label stored for this card
     * and slot when that label is non-empty.
     */
    fun loadPhoneLabels() {

        phoneLabels = Array(3) { "" }
        phoneLabels[0] = this.getString(R.string.tv_label_phone_1)
        phoneLabels[1] = this.getString(R.string.tv_label_phone_2)
        phoneLabels[2] = this.getString(R.string.tv_label_phone_3)

        val labelsDao = CardsDao(appContext, dbName)

        var i = 0
        for (label in phoneLabels) {
            val customLabel = labelsDao.getPhoneLabel(editCardId, i)
            if (customLabel.isNotEmpty()) {
                phoneLabels[i] = customLabel
                hasCustomPhoneLabels = true
            }
            i++
        }

        findViewById<TextInputLayout>(R.id.phone1Input).setHint(phoneLabels[0])
        findViewById<TextInputLayout>(R.id.phone2Input).setHint(phoneLabels[1])
        findViewById<TextInputLayout>(R.id.phone3Input).setHint(phoneLabels[2])

    }

    /**
     * Undoes a new back image: the swap and cancel items are disabled and the pager is rebuilt
     * without the back. saveCard later removes the stored back if backPending is set.
     */
    fun cancelEditing() {
        cancelled = true
        photoChanged = false
        optionsMenu?.findItem(1001)?.isEnabled = false
        optionsMenu?.findItem(1010)?.isEnabled = false
        // Deleting the back temp file makes the pager show no back image and keeps it from being saved.
        FileUtils.deleteQuietly(tempBackFile)

        val pagerAdapter = CardPagerAdapter(supportFragmentManager, tempFiles!!, isLandscape)
        twoPagePager.adapter = pagerAdapter
        twoPagePager.setCurrentItem(currentPhotoIndex)
    }

    /**
     * Writes edited images under newCardId. Each temp file is rotated by −90° when isLandscape,
     * copied into group_<group> in the external files folder and uploaded as JPEG, and the file
     * with the old id is removed. The front is handled only when its temp file is non-empty, the
     * back only when its temp file exists; the remote front is deleted first in either case.
     */
    fun saveCardImages(newCardId: Int) {

        val path = getExtDirFilesPath()

        if (path == null) {
            showStorageError()
            return
        }

        // устанавливаем флаг, что данные изменили,
        // надо будет скачать при следующем просмотре списка

        if (frontEdited) {

            val f = getSharedPref()
            val editor = f.edit()
            editor.putBoolean(AppConstants.updateKey, true)
            editor.apply()
        }

        var fileName: String
        var fullPath: String
        var localFile: File
        var oldFile: File
        var uploadUri: Uri?

        val currentUser = FirebaseAuth.getInstance().currentUser
        val userIDFolder = currentUser?.uid

        frontRef?.delete()

        // A zero-length front temp file means no front image was loaded, so no new front is
        // written or uploaded.
        if (tempFrontFile!!.length() > 0) {

            if (isLandscape) {
                rotateImageFile(tempFrontFile!!.path, -90f)
            }

            // Если файл переда карты существует - это новый файл
            // его в основную папку и файл переда в базу данных

            fileName = buildBackFileName(editCardId, newCardId)
            fullPath = "$path/group_${getActGroupId()}/$fileName"
            localFile = File(fullPath)
            FileUtils.copyFile(tempFrontFile!!, localFile)

            // старый файл переда удаляем

            fullPath = "$path/group_${getActGroupId()}/" + buildBackFileName(editCardId, cardId)
            oldFile = File(fullPath)
            if (oldFile.exists()) {
                FileUtils.deleteQuietly(oldFile)
            }

            // в облако

            fileName = "$userIDFolder/group_${getActGroupId()}/" + buildBackFileName(editCardId, newCardId)
            val uploadRef = FirebaseStorage.getInstance().reference.child(fileName)
            val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
            uploadUri = CardUtils.getUriFromFile(appContext, localFile)

            if (uploadUri != null) {

                // When this upload completes, OnFrontImageUploaded posts an EventBus message
                // unless backPending is set.
                uploadRef.putFile(uploadUri, metadata).addOnCompleteListener(OnFrontImageUploaded)
            }
        }

        // A back known to exist in the cloud is removed before a new one can be uploaded.
        if (backPending) {
            backRef?.delete()
        }

        // если файл задней стороны существует

        if (tempBackFile!!.exists()) {

            if (isLandscape) {
                rotateImageFile(tempBackFile!!.path, -90f)
            }

            // новый файл задней стороны - в основную папку

            fileName = buildBackImageName(editCardId, newCardId)
            fullPath = "$path/group_${getActGroupId()}/$fileName"

            localFile = File(fullPath)
            FileUtils.copyFile(tempBackFile!!, localFile)

            // старый файл задней стороны удаляем

            fullPath = "$path/group_${getActGroupId()}/" + buildBackImageName(editCardId, cardId)
            oldFile = File(fullPath)
            if (oldFile.exists()) {
                FileUtils.deleteQuietly(oldFile)
            }

            // в облако
            fileName = "$userIDFolder/group_${getActGroupId()}/" + buildBackImageName(editCardId, newCardId)
            val uploadRef = FirebaseStorage.getInstance().reference.child(fileName)
            val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
            uploadUri = CardUtils.getUriFromFile(appContext, localFile)
            if (uploadUri != null) {

                uploadRef.putFile(uploadUri, metadata).addOnCompleteListener(OnBackImageUploaded)
            }
        }

        // From here on, the file id reported to the caller is the new one.
        editCardFileId = Integer.toString(newCardId)
    }

    /**
     * Group 0 selects the work database file and any other group the personal one; the whole file
     * is streamed to "<uid>/group_<group>.db". The completion listener runs whatever the upload
     * outcome, marks the user bucket as present and dismisses any progress dialog.
     */
    fun uploadDatabase(groupId: Int) {

        val dbFileName = if (groupId == 0) AppConstants.workDbName else AppConstants.personalDbName
        val dbPath = getDatabasePath(dbFileName).path

        var stream: FileInputStream?
        try {
            stream = FileInputStream(File(dbPath))
        } catch (e: Exception) {
            e.printStackTrace()
            stream = null
        }

        val childName = "${FirebaseAuth.getInstance().currentUser?.uid}/group_$groupId.db"
        val dbRef = FirebaseStorage.getInstance().reference.child(childName)

        if (stream != null) {
            dbRef.putStream(stream).addOnCompleteListener {
                Log.i("MyLog", "uploadDb - Success")
                getSharedPref().edit().putInt("userBucketExist", 1).apply()
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Shown when the camera permission is refused: OK or cancelling finishes the activity, and the
     * other button opens app settings under request 10.
     */
    fun createExitDialog(): MaterialDialog {

        return MaterialDialog(this).apply {
            title(R.string.app_name)
            message(R.string.permission_camera_denied)
            positiveButton(R.string.ok) {
                finish()
            }
            negativeButton(R.string.new_card_dia_online_neutral) {
                openAppSettings()
            }
            onCancel {
                finish()
            }
        }
    }

    /**
     * The temp files are deleted first; the activity closes only after the hide animation ends.
     */
    fun cancelAndExit() {

        deleteTempFiles()

        fabHideAnimation!!.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                closeActivity()
            }
        })
        addCardFab!!.startAnimation(fabHideAnimation)
    }

    /**
     * A category added during this session is deleted again before leaving.
     */
    fun closeActivity() {

        if (categoryName != "nothing") {
            CardsDao(appContext, dbName).deleteCategory(categoryName)
        }
        onBackPressed()
    }

    fun deleteTempFiles() {

        if (tempFrontFile!!.exists()) {
            FileUtils.deleteQuietly(tempFrontFile!!)
        }

        if (tempBackFile!!.exists()) {
            FileUtils.deleteQuietly(tempBackFile!!)
        }
    }

    /**
     * When the show-image-source preference is off (it defaults to on), the source dialog is
     * skipped and the camera opens directly.
     */
    fun chooseImageSource() {

        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(resources.getString(R.string.sett_show_image_source), true)) {
            PhotoSourceDialog(appContext).create().show()
        } else {
            requestCamera()
        }
    }

    override fun onCameraChosen() {
        this.requestCamera()
    }

    /**
     * Downloads the stored front and back into the temp files. getFile returns a task, so the
     * thread only starts the downloads; the 90° rotation for vertical cards runs in each success
     * listener after its download.
     */
    fun createPhotoLoaderThread(): Thread {
        return object : Thread() {
            override fun run() {

                val frontReference = frontRef

                if (frontReference != null) {

                    val localFile = tempFrontFile

                    val fileDownloadTask = frontReference.getFile(localFile!!)

                    fileDownloadTask?.addOnSuccessListener {
                        if (isLandscape) rotateImageFile(tempFiles!![0], 90f)
                    }

                }

                val backReference = backRef

                if (backReference != null) {

                    val localFile = tempBackFile

                    val fileDownloadTask = backReference.getFile(localFile!!)

                    fileDownloadTask?.addOnSuccessListener {
                        if (isLandscape) rotateImageFile(tempFiles!![1], 90f)
                    }

                }
            }
        }
    }

    /**
     * The picker starts only if some app can handle ACTION_GET_CONTENT for images; otherwise
     * nothing happens.
     */
    override fun onGalleryChosen() {

        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoPickerIntent.type = "image/*"
        if (photoPickerIntent.resolveActivity(packageManager) !== null) {
            startActivityForResult(photoPickerIntent, 1)
        }
    }

    /**
     * Brings the FAB back if the source dialog closed while the FAB was hidden.
     */
    override fun onDialogClosed() {

        if (addCardFab.visibility == View.INVISIBLE) {

            addCardFab.startAnimation(fabShowAnimation)
            addCardFab!!.show()
        }
    }

    /**
     * Overwrites the file with a rotated copy, compressed as WEBP at the image-quality preference
     * ("70" when unset). The +90° rotation used when loading and the −90° used when saving cancel
     * each other out. Only IOException is caught.
     */
    fun rotateImageFile(path: String, degrees: Float) {

        val quality = PreferenceManager.getDefaultSharedPreferences(this).getString(resources.getString(R.string.sett_image_quality), "70")
        val compressQuality = Integer.parseInt(quality ?: "70")

        try {
            val bitmap = CardUtils.loadRotatedBitmap(path, degrees)
            val stream = FileOutputStream(path)
            bitmap?.compress(Bitmap.CompressFormat.WEBP, compressQuality, stream)
            stream.flush()
            stream.close()
            bitmap?.recycle()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)

        this.setSupportActionBar(findViewById(R.id.addCardToolbar))

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val barColor = getAppBarColor()
        findViewById<AppBarLayout>(R.id.appBar).setBackgroundColor(barColor)

        // Spacer half the screen height.
        var params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        params.height = DisplayUtils.getScreenHeight(appContext) / 2

        findViewById<View>(R.id.blankHalfScreen).setLayoutParams(params)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val tempPath = getTempFilePath()
        tempPath.mkdirs()

        tempFrontFile = getTempFile()
        tempBackFile = getTempFileBack()

        tempFiles = Array(2) { "" }
        tempFiles!![0] = tempFrontFile!!.absolutePath
        tempFiles!![1] = tempBackFile!!.absolutePath

        dbName = getActDbName()
        val cardsDao = CardsDao(appContext, dbName)
        val cardIdExtra = intent.getStringExtra(AppConstants.cardIdKey)

        // Without a card id extra the activity ends with an error; everything below depends on
        // editCardId. A missing child-name extra throws on the next line.
        if (cardIdExtra != null) {

            editCardId = cardIdExtra
            frontChildName = intent.getStringExtra(AppConstants.childNameKey)!!

            val currentCard = cardsDao.getCard(editCardId)
            if (currentCard == null) {
                finishActivityByError()
                return
            }

            originalName = currentCard.name ?: ""
            editCardFileId = currentCard.cardId.toString()
            cardId = currentCard.cardId
            cardGroup = currentCard.groupId

            // The stored vertical flag decides isLandscape before the app bar is sized.
            isLandscape = cardsDao.isVerticalFlagSet(editCardId)

            updateAppBarHeight()

            findViewById<EditText>(R.id.etNewCardPhone1).setText(currentCard.address)
            findViewById<EditText>(R.id.etNewCardNote).setText(currentCard.title)

            // Проверяем настройку офлайн-режима
            offlineMode = getSharedPref().getBoolean("offlineMode", false)

            // Offline mode reads the images from the external files folder. If the front is
            // missing there, the loader thread downloads from whichever storage references are set
            // and skips any that are null.
            if (offlineMode) {

                val extPath = getExtDirFilesPath()

                if (extPath == null) {
                    showStorageError()
                    return
                }

                val fileName = buildBackFileName(editCardId, cardId)
                frontLocalPath = extPath + "/group_" + getActGroupId() + "/" + fileName
                val localFile = File(frontLocalPath)

                fileExists = localFile.exists()

                backLocalPath = extPath + "/group_" + getActGroupId() + "/" + buildBackImageName(editCardId, cardId)
                val backLocalFile = File(backLocalPath)

                backFileExists = backLocalFile.exists()

                // Работаем с передней стороной
                if (fileExists) {
                    FileUtils.copyFile(localFile, tempFrontFile!!)
                    if (isLandscape) rotateImageFile(tempFiles!![0], 90f)
                } else {
                    createPhotoLoaderThread().start()
                }

                // работаем с задней стороной
                if (backFileExists) {
                    FileUtils.copyFile(backLocalFile, tempBackFile!!)
                    if (isLandscape) rotateImageFile(tempFiles!![1], 90f)
                }

            } else {

                // Online, storage references are set only for a signed-in user; the loader thread
                // then downloads whatever references are set.
                val currentUser = FirebaseAuth.getInstance()
                if (currentUser.currentUser != null) {

                    refreshCardFromDb(editCardId, currentCard.cardId)
                }

                createPhotoLoaderThread().start()

            }

            // Телефоны
            val phone2: String = CardUtils.decryptField(currentCard.note)
            val phone3: String = CardUtils.decryptField(currentCard.email)

            // Общеслужебные поля
            val email: String = CardUtils.decryptField(currentCard.fax)
            val site: String = CardUtils.decryptField(currentCard.phone)

            // Организация
            val org: String = CardUtils.decryptField(currentCard.mobile)
            val pos: String = CardUtils.decryptField(currentCard.website)
            val decodedAddress: String = CardUtils.decryptField(currentCard.tag)

            // Extra emails are stored apart from the card row and are read separately.
            personalEmail = cardsDao.getPersonalEmail(editCardId)
            otherEmail = cardsDao.getOtherEmail(editCardId)

            findViewById<EditText>(R.id.etNewCardPhone2).setText(phone2)
            findViewById<EditText>(R.id.etNewCardPhone3).setText(phone3)
            findViewById<EditText>(R.id.etNewCardEmail).setText(email)
            findViewById<EditText>(R.id.etNewCardSite).setText(site)
            findViewById<EditText>(R.id.etNewCardOrg).setText(org)
            findViewById<EditText>(R.id.etNewCardPos).setText(pos)
            findViewById<EditText>(R.id.etNewCardAddress).setText(decodedAddress)
            findViewById<EditText>(R.id.etNewCardEmailPersonal).setText(personalEmail)
            findViewById<EditText>(R.id.etNewCardEmailOther).setText(otherEmail)


            findViewById<EditText>(R.id.etNewCardName).setText(originalName)

            // по умолчанию для этого устройства устан на момент редактирования карты
            defaultGroupId = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.sett_current_act_group_def), "2") ?: "2"

            // The original category position is kept for saveAndFinish, and the spinner is offset
            // by one for its hint row.
            defaultCategoryIndex = cardsDao.indexOfCategory(cardGroup, defaultGroupId)


            setupCategorySpinner(defaultCategoryIndex + 1)
            spinnerCategory.setOnItemSelectedListener(categorySelectListener)

            val pagerAdapter = SectionsPagerAdapter(supportFragmentManager)
            twoPagePager.adapter = pagerAdapter

            twoPagePager.setPageTransformer(true, DepthPageTransformer())
            // Page changes update currentPhotoIndex; the swap and cancel items appear only on the
            // back page, and only when a back exists in the cloud or was just replaced.
            twoPagePager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(i: Int, v: Float, i2: Int) {}

                override fun onPageSelected(i: Int) {

                    currentPhotoIndex = i

                    when (i) {

                        0 -> optionsMenu?.removeGroup(1)

                        1 -> if (backPending || photoChanged) {
                            refreshMenu()
                        }
                    }
                }

                override fun onPageScrollStateChanged(i: Int) {}
            })

            pageIndicatorView.setViewPager(findViewById<ViewPager>(R.id.twoPagePager))


            val fabGlyph = IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_check).colorRes(R.color.mdtp_white).sizeDp(18).paddingDp(2)
            addCardFab.setImageDrawable(fabGlyph)

            addCardFab!!.hide()

            // Hide runs on save or exit; show runs here at start and in onDialogClosed.
            fabHideAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_jump_to_right)
            fabShowAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_jump_from_right)

            val slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
            slideUpAnimation.duration = 700

            this.addCardMainContent!!.visibility = View.INVISIBLE

            this.addCardMainContent!!.startAnimation(slideUpAnimation)

            this.addCardMainContent!!.visibility = View.VISIBLE
            fabShowAnimation!!.duration = 1200
            addCardFab.startAnimation(fabShowAnimation)
            addCardFab!!.show()

            //Настройка блока тэгов
            tagController = TagSpinnerController(this)
            spinnerTagOne.setSelection(tagController!!.indexOfTag(1, currentCard.organization))
            spinnerTagTwo.setSelection(tagController!!.indexOfTag(2, currentCard.officePosition))

            // Иконка редактирования ярлыков
            val editLabelGlyph = IconicsDrawable(appContext, CommunityMaterial.Icon2.cmd_pencil).sizeDp(24).paddingDp(4).color(CardUtils.getToolbarColor(appContext))
            imgEditLabel1.setImageDrawable(editLabelGlyph)
            imgEditLabel2.setImageDrawable(editLabelGlyph)
            imgEditLabel3.setImageDrawable(editLabelGlyph)

            // Five default phone types matched to PhoneTypeSelection indexes 0–4; phoneTypes holds
            // one type per phone field.
            defaultPhoneTypes = arrayOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ContactsContract.CommonDataKinds.Phone.TYPE_CAR, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
            phoneTypes = arrayOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
            loadPhoneLabels()
            customLabels = Array(3) { "" }

            // демо-карта

            if (frontChildName == AppConstants.zeroString) {

                MaterialDialog(this).show {
                    title(R.string.demo_card_dialog_title)
                    message(R.string.demo_card_dialog_text)
                    positiveButton(R.string.ok)
                }
            }

            val addSnLinkGlyph = IconicsDrawable(appContext, CommunityMaterial.Icon2.cmd_plus).sizeDp(24).color(CardUtils.getToolbarColor(appContext))
            imgAddSnLink.setImageDrawable(addSnLinkGlyph)

            // Stored links are copied into the editor; fabClick compares them with the network
            // list when saving.
            socialController = SocialLinkEditor(this)

            socialLinks = cardsDao.getSocialLinks(java.lang.Long.parseLong(editCardId))

            for (i in socialLinks.indices) {

                socialController!!.addSocialLink(socialLinks[i].id, socialLinks[i].link)

            }

            var status = false

            // In online mode with no network a dialog warns the user; its neutral button finishes
            // the activity and opens settings.
            if (!offlineMode) {

                status = NetworkChecker(this).isConnected
                if (!status) {

                    MaterialDialog(this).show {
                        title(R.string.new_card_dia_noNet_title)
                        message(R.string.new_card_dia_noNet_text)
                        positiveButton(R.string.ok)
                        negativeButton(R.string.new_card_dia_online_neutral) {

                            finish()
                            startActivity(Intent(this@EditCardActivity, SettingsActivity::class.java))
                        }
                    }
                }
            }

            val expandEmailView = findViewById<ImageView>(R.id.imgEmailsExpand)
            val expandEmailGlyph = IconicsDrawable(appContext, CommunityMaterial.Icon.cmd_chevron_down).color(CardUtils.getToolbarColor(appContext)).sizeDp(20).paddingDp(4)
            expandEmailView.setImageDrawable(expandEmailGlyph)

            val innerContainer = findViewById<LinearLayout>(R.id.belowEmailsContainer)
            innerContainer.setBackgroundColor(CardUtils.getBackgroundColor(appContext))

            val dpOffset = resources.getDimension(R.dimen.emails_translation_distance)

            // Each click rotates the chevron and slides the content below by
            // emails_translation_distance, taking 600 ms to open and 400 ms to close.
            findViewById<FrameLayout>(R.id.btnEmailsExpand).setOnClickListener {
                if (!emailsExpanded) {
                    findViewById<FrameLayout>(R.id.btnEmailsExpand).animate().rotation(180f).setDuration(600).start()
                    findViewById<LinearLayout>(R.id.belowEmailsContainer).animate().translationY(dpOffset).setDuration(600).start()
                } else {
                    findViewById<FrameLayout>(R.id.btnEmailsExpand).animate().rotation(0f).setDuration(400).start()
                    findViewById<LinearLayout>(R.id.belowEmailsContainer).animate().translationY(0f).setDuration(400).start()
                }
                emailsExpanded = !emailsExpanded
            }

            // если чтото там было предварительно проверить и развернуть
            if (!(personalEmail.isEmpty() && otherEmail.isEmpty())) {

                findViewById<FrameLayout>(R.id.btnEmailsExpand).animate().rotation(180f).setDuration(10).start()
                findViewById<LinearLayout>(R.id.belowEmailsContainer).animate().translationY(dpOffset).setDuration(10).start()
                emailsExpanded = true
            }

        } else {
            finishActivityByError()
        }

    }

    /**
     * Ids 1001 and 1010 are the swap and cancel items that refreshMenu adds in group 1.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> cancelAndExit()

            1001 -> swapImages()

            1010 -> cancelEditing()

            R.id.action_camera -> chooseImageSource()

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back is always consumed, and cancelAndExit runs on key down only, so the matching key up
     * does not run it again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                cancelAndExit()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }



    /**
     * Returns true without calling super; optionsMenu is kept so refreshMenu and page changes can
     * add and remove group 1.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_add_card, menu)
        optionsMenu = menu

        cameraMenuItem = menu.findItem(R.id.action_camera)

        if (cameraMenuItem != null) {

            val cameraGlyph = IconicsDrawable(appContext, CommunityMaterial.Icon.cmd_camera).colorRes(R.color.mdtp_white).roundedCornersDp(2).backgroundColor(ContextCompat.getColor(appContext, R.color.colorOverlay)).sizeDp(18)

            cameraMenuItem!!.icon = cameraGlyph
        }

        return true
    }

    /**
     * Removing group 1 before adding leaves one swap item and one cancel item, however often this
     * runs; the adds sit in finally, so they run even if the removal throws.
     */
    fun refreshMenu() {

        try {
            try {
                optionsMenu?.removeGroup(1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {

            optionsMenu?.add(1, 1001, 0, R.string.get_new_photo_menu)
            optionsMenu?.add(1, 1010, 0, R.string.cancel_option_menu)
        }
    }

    /**
     * Request 10 opens the camera if the permission was granted; a refusal or an empty result
     * shows the exit dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {

            10 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {

                    createExitDialog().show()
                }

            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    /**
     * Pager page that shows one card side, section 1 for the front and 2 for the back. As a nested
     * class rather than an inner one, it reads the activity's companion state instead of an
     * instance.
     */
    class SectionFragment : Fragment() {

        var sectionNumber: Int = 0

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {

            return inflater.inflate(R.layout.fragment_add_card, container, false)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            sectionNumber = arguments!!.getInt(ARG_SECTION_NUMBER)

            // Vertical cards are turned 90° for display; horizontal ones are center-cropped.
            val rotate90 = RotateTransformation(90f)

            when (sectionNumber) {

                // Front source: the demo image from external files for the demo card, the local
                // file in offline mode when it exists, otherwise the cloud reference.
                1 -> {

                    if (EditCardActivity.frontChildName == AppConstants.zeroString) {

                        val demoCardPath = activity?.getExternalFilesDir(null)?.path + "/demo_card.jpg"

                        if (activity != null) {
                            if (EditCardActivity.isLandscape) {
                                GlideHelper.with(activity!!)
                                    .load(demoCardPath)
                                    .transform(rotate90)
                                    .placeholder(R.drawable.no_image)
                                    .into(img_toolbar)
                            } else {
                                GlideHelper.with(activity!!)
                                    .load(demoCardPath)
                                    .placeholder(R.drawable.no_image)
                                    .centerCrop()
                                    .into(img_toolbar)
                            }
                        }

                    } else if (EditCardActivity.offlineMode && EditCardActivity.fileExists) {

                        if (activity != null) {
                            if (EditCardActivity.isLandscape) {
                                GlideHelper.with(activity!!)
                                    .load(EditCardActivity.frontLocalPath)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .transform(rotate90)
                                    .placeholder(R.drawable.no_image)
                                    .into(img_toolbar)
                            } else {
                                GlideHelper.with(activity!!)
                                    .load(EditCardActivity.frontLocalPath)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .placeholder(R.drawable.no_image)
                                    .centerCrop()
                                    .into(img_toolbar)
                            }
                        }
                    } else {
                        if (activity != null) {
                            if (EditCardActivity.isLandscape) {
                                GlideHelper.with(activity!!)
                                    .load(EditCardActivity.frontRef)
                                    .transform(rotate90)
                                    .placeholder(R.drawable.no_image)
                                    .into(img_toolbar)
                            } else {
                                GlideHelper.with(activity!!)
                                    .load(EditCardActivity.frontRef)
                                    .placeholder(R.drawable.no_image)
                                    .centerCrop()
                                    .into(img_toolbar)
                            }

                        }
                    }
                }

                // Back source: offline, the local file or an add-photo placeholder; online, the
                // cloud reference if its download URL resolves, otherwise the placeholder.
                2 -> {

                    if (EditCardActivity.offlineMode) {

                        if (EditCardActivity.backFileExists) {
                            if (activity != null) {
                                if (EditCardActivity.isLandscape) {
                                    GlideHelper.with(activity!!)
                                        .load(EditCardActivity.backLocalPath)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .transform(rotate90)
                                        .placeholder(R.drawable.no_image)
                                        .into(img_toolbar)
                                } else {
                                    GlideHelper.with(activity!!)
                                        .load(EditCardActivity.backLocalPath)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .placeholder(R.drawable.no_image)
                                        .centerCrop()
                                        .into(img_toolbar)
                                }
                            }
                        } else {

                            img_toolbar?.scaleType = ImageView.ScaleType.CENTER_INSIDE

                            if (activity != null) {
                                GlideHelper.with(activity!!)
                                    .load(R.drawable.ic_add_photo)
                                    .centerCrop()
                                    .into(img_toolbar)
                            }
                        }

                    } else {

                        if (EditCardActivity.backRef != null) {

                            val fileReference = EditCardActivity.backRef?.downloadUrl
                            if (fileReference != null) {
                                fileReference.addOnSuccessListener {
                                    if (activity != null) {
                                        if (EditCardActivity.isLandscape) {
                                            GlideHelper.with(activity!!)
                                                .load(EditCardActivity.backRef)
                                                .transform(rotate90)
                                                .into(img_toolbar)
                                        } else {
                                            GlideHelper.with(activity!!)
                                                .load(EditCardActivity.backRef)
                                                .centerCrop()
                                                .into(img_toolbar)
                                        }
                                    }
                                }?.addOnFailureListener {

                                    img_toolbar?.scaleType = ImageView.ScaleType.CENTER_INSIDE

                                    if (activity != null) {
                                        GlideHelper.with(activity!!)
                                            .load(R.drawable.ic_add_photo)
                                            .centerCrop()
                                            .into(img_toolbar)
                                    }
                                }
                            }
                        } else {

                            img_toolbar?.scaleType = ImageView.ScaleType.CENTER_INSIDE

                            if (activity != null) {
                                GlideHelper.with(activity!!)
                                    .load(R.drawable.ic_add_photo)
                                    .centerCrop()
                                    .into(img_toolbar)
                            }
                        }
                    }

                }
            }
        }

        companion object {

            private const val ARG_SECTION_NUMBER = "section_number"

            /**
             * The section number goes into arguments, which survive fragment recreation, and
             * onActivityCreated reads it from there.
             */
            fun newInstance(sectionNumber: Int): SectionFragment {
                val fragment = SectionFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * Two pages, created with section numbers 1 and 2 from positions 0 and 1.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {

            return SectionFragment.newInstance(position + 1)
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }
    }

    /**
     * Whether the back image exists in the cloud is recorded in backPending (see refreshCardFromDb).
     */
    object OnUploadSuccess : OnSuccessListener<StorageMetadata>{
        override fun onSuccess(uri: StorageMetadata) {
            backPending = true
        }
    }
    object OnUploadFailure : OnFailureListener{
        override fun onFailure(e: Exception) {
            backPending = false
        }
    }
    /**
     * Posts the completion message only while backPending is false.
     */
    object OnFrontImageUploaded : OnCompleteListener<UploadTask.TaskSnapshot> {
        override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
            Log.i("MyLog", "uploadFrontImage - OnComplete")
            if(!backPending) {
                EventBus.getDefault().post(MessageHolder("edited card upload complete"))
            }
        }
    }
    object OnBackImageUploaded : OnCompleteListener<UploadTask.TaskSnapshot>{
        override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
            Log.i("MyLog", "uploadBackImage - OnComplete")

        }
    }
    // Handles a choice in the phone type list; the last entry asks for a custom label
    class PhoneTypeSelection(private val activity: EditCardActivity, private val phoneTypesArray: ArrayList<String>, private val i: Int) : (MaterialDialog, Int, String) -> Unit {
        /**
         * For any index except the last, the text becomes the label; indexes 0–4 map to
         * defaultPhoneTypes, and later indexes set type 7. The last index opens a text input.
         */
        override fun invoke(dialog: MaterialDialog, which: Int, text: String) {
            if(which != (phoneTypesArray.size -1)){
                activity.customLabels[i] = text
                activity.updatePhoneHint(i)
                if(which < 5) {
                    activity.phoneTypes[i] = activity.defaultPhoneTypes[which]
                }
                else{
                    activity.phoneTypes[i] = 7
                }
            }
            else{
                val inputDialog = MaterialDialog(activity.appContext)
                inputDialog.title(R.string.cat_open_text)
                inputDialog.input(hintRes = R.string.cat_hint_text, inputType = 1, waitForPositiveButton = true,
                        callback = { labelDialog: MaterialDialog, input: CharSequence -> onCustomLabelInput(labelDialog,input) })
                inputDialog.show()
            }
        }
        /**
         * The positive button is enabled only for non-empty text.
         */
        private fun onCustomLabelInput(dialog: MaterialDialog, input: CharSequence){
            dialog.setActionButtonEnabled(WhichButton.POSITIVE, input.length > 0)
            activity.customLabels[i] = input.toString()
            activity.phoneLabels[i] = activity.customLabels[i]
            activity.updatePhoneHint(i)
        }
    }

    /**
     * Static state shared with SectionFragment and the listener objects. It belongs to the class,
     * so it outlives one activity instance until the next onCreate overwrites it.
     */
    companion object {

        private lateinit var editCardId: String
        private lateinit var editCardFileId: String

        /**
         * True for vertical cards; it drives image rotation and the app bar height.
         */
        var isLandscape = false
            private set

        /**
         * Cloud path of the front image, passed by the caller; AppConstants.zeroString marks the
         * demo card.
         */
        lateinit var frontChildName: String
        private lateinit var backChildName: String

        var frontRef: StorageReference? = null
            private set
        var backRef: StorageReference? = null
            private set

        /**
         * Becomes true once the back image's metadata is found in storage, and false when that
         * lookup fails.
         */
        var backPending = false

        var offlineMode = false
            private set

        var frontLocalPath: String = ""
            private set
        var fileExists: Boolean = false
            private set

        var backLocalPath: String = ""
            private set
        var backFileExists: Boolean = false
            private set
    }
}

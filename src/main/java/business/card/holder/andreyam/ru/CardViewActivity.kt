/*
 * Displays one card's front and back images in a two-page pager and lets the user turn them in
 * 90-degree steps. On save it writes the turned images back and uploads them, with the group's
 * database file, to Firebase Storage. onCreate loads the card from CardsDao and fills the
 * companion fields (orientation, angle, local paths, storage references) before it creates the
 * pager adapter, because each CardFragment reads those fields to choose its image source. The
 * rotate menu items change the angle and rebuild the adapter. The save action rotates the files,
 * starts background upload threads whose Firebase tasks report through listeners, and closes the
 * screen through the save button's close animation. Offline, images come from local files under
 * the group folder, with a cloud download started when the front is missing; online, they come
 * from storage references and temporary copies.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import app.cardholder.task.MessageHolder
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.model.SearchCard as Card
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.DepthPageTransformer
import app.imageutil.GlideHelper as GlideApp
import app.imageutil.RotateTransformation
import app.imageutil.cardIsNotAvailable

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus

import kotlinx.android.synthetic.main.t_card_view_activity.*
import kotlinx.android.synthetic.main.t_fragment_card.*

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

/**
 * Keeps per-screen state in instance fields and state shared with the fragments in its companion;
 * the save button's visibility marks an unsaved rotation, which changes what the back key does.
 */
class CardViewActivity : BaseActivity() {

    /**
     * Set to this activity in onCreate; used for icons and the DAO.
     */
    private lateinit var context    : Context
    /**
     * Database name from getActDbName, passed to each CardsDao created here.
     */
    private var dbName              : String? = null
    /**
     * Toolbar title; replaced by the card name, or by an empty string with a toast when the card
     * has no name.
     */
    private var title               : String = "name"
    /**
     * Card id from the intent extras; it is parsed with toLong for file names, so a non-numeric id
     * throws NumberFormatException there.
     */
    private lateinit var cardId     : String
    /**
     * Storage path of the back image, built in initStorageRefs from the user id, group and file
     * name.
     */
    private lateinit var childNameBack: String
    private var card                : Card? = null
    /**
     * Assigned in onCreateOptionsMenu; the rotate handlers change its icon, so they rely on the
     * menu having been created.
     */
    private lateinit var orientationMenuItem: MenuItem

    /**
     * Second number in stored file names; taken from the loaded card's cardId, 0 when the card or
     * its id is null.
     */
    private var fileId: Int = 0

    /**
     * Kept on the class rather than the instance because CardFragment is a nested, not inner,
     * class and reads these values to pick its image; they also outlive the activity, so each
     * holds whatever was last written, including by an earlier card.
     */
    companion object {

        /**
         * Storage path of the front image as passed in the intent; the value
         * AppConstants.zeroString makes the front page show the demo card, and an empty string
         * makes initStorageRefs rebuild the path from the ids.
         */
        lateinit var childNameFront : String
        /**
         * True when the card is shown turned a quarter; read from the DAO's vertical flag, flipped
         * by each rotate action and written back on save.
         */
        var isLandscape         = false
        /**
         * Set asynchronously by the back image's metadata request: true when it succeeds, false
         * when it fails; saving online downloads the back only when it is true.
         */
        var isBackFileReady     = false
        /**
         * Current display and save angle in degrees; it starts at 90 for a card flagged landscape
         * and 0 otherwise, and each rotate action adds or subtracts 90 without wrapping.
         */
        var rotationAngle       : Float = 0.toFloat()
        /**
         * Copied from the offlineMode shared preference in onCreate.
         */
        var isOfflineMode       = false
        /**
         * Only loadLocalFilePaths sets it true and onCreate clears it when online, so the
         * fragments use local files only after an offline load found them.
         */
        var frontFileExists     = false
        var backFileExists      = false
        /**
         * Local paths built from the external files directory, the group folder and the file name.
         */
        var frontFilePath       = ""
        var backFilePath        = ""
        /**
         * Firebase references to the front and back images, set by initStorageRefs; a fragment
         * loads straight from them when no local file is used.
         */
        var frontStorageRef     : StorageReference? = null
        var backStorageRef      : StorageReference? = null
        /**
         * Only appended to: each successful back URL lookup in CardFragment adds one entry, so the
         * 2 is an initial capacity, not a limit.
         */
        val uriList = ArrayList<Uri>(2)
    }

    /**
     * Marks the card list as needing an update, both in shared preferences under
     * AppConstants.updateKey and in the RESULT_OK intent returned to the caller.
     */
    private fun onCreateView() {
        sharedPref.edit().putBoolean(AppConstants.updateKey, true).apply()
        val resultIntent = Intent().apply {
            putExtra(AppConstants.updateKey, true)
        }
        setResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Runs when the save button's close animation ends, so leaving through hideSaveFab reports an
     * update first.
     */
    private fun finishAfterAnimation(){
        onCreateView()
        onBackPressed()
    }

    /**
     * Shows the check-mark save button that signals an unsaved rotation, opening it after a 700 ms
     * delay; it returns early if the button is already visible, so repeated rotations do not
     * restart the animation.
     */
    private fun showSaveFab(){
        if (fabSaveRotation.visibility == View.VISIBLE) { return }
        fabSaveRotation.apply {
            setImageDrawable(IconicsDrawable(this@CardViewActivity)
                    .icon(CommunityMaterial.Icon.cmd_check)
                    .colorRes(R.color.white)
                    .sizeDp(18)
                    .paddingDp(2))
        }
        val animationForSaveBtn = AnimationUtils.loadAnimation(this, R.anim.fab_open)
        animationForSaveBtn.startOffset = 700
        animationForSaveBtn.duration    = 600
        fabSaveRotation            .startAnimation(animationForSaveBtn)
        fabSaveRotation            .show()
    }

    // Uploads the group's database file to cloud storage
    private fun createDbUploadThread(groupId: Int): Thread {
        // The thread body only opens the file and starts the upload task; the upload and its
        // listeners then run through the Firebase task.
        return object : Thread(){ override fun run(){
            // Group 0 maps to the work database and any other group id to the personal one.
            val dbFileName = if (groupId == 0) AppConstants.workDbName else AppConstants.personalDbName
            val dbFilePath = getDatabasePath(dbFileName).path
            // If the file cannot be opened, stream is null and no upload is started.
            val stream: FileInputStream? = try {
                FileInputStream(File(dbFilePath))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val user = FirebaseAuth.getInstance().currentUser
            // The object name is the user id followed by group_<id>.db, e.g. group 1 gives
            // uid/group_1.db; with no signed-in user the id part becomes the text null.
            val childName = "${user?.uid}/group_$groupId.db"
            val dbRef = FirebaseStorage.getInstance().reference.child(childName)
            if (stream != null) {
                val uploadTask = dbRef.putStream(stream)
                uploadTask.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
                        Log.i("MyLog", "uploadDb - Success")
                        // A completed upload records userBucketExist = 1 in the app_preferences
                        // file.
                        this@CardViewActivity.applicationContext
                                .getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                                .edit().putInt("userBucketExist", 1).apply()
                    }
                })
                uploadTask.addOnFailureListener(UploadFailureLog)
            }
            }
        }
    }

    /**
     * Downloads the front and back images from storage into frontFilePath and backFilePath; it
     * needs loadLocalFilePaths to have set those paths, and it only logs successful downloads.
     */
    private fun createCloudSyncThread(): Thread {
        return object : Thread(){ override fun run(){
            Log.i("MyLog", "getFilesFromCloud - try get local files from cloud")

            var customFileName = buildFrontFileName(cardId.toLong(), fileId)
            val storageRef = FirebaseStorage.getInstance().reference
            // The user comes from MainViewActivity.auth here, while the other storage paths use
            // FirebaseAuth.getInstance().
            val user = MainViewActivity.auth
            val ownerUid = user?.currentUser?.uid
            val currentRef = storageRef.child(
                    "$ownerUid/group_${getActGroupId()}/$customFileName")
            val localFile = File(frontFilePath)
            currentRef.getFile(localFile).addOnSuccessListener(FrontNameLogListener(customFileName))

            customFileName = buildBackFileName(cardId.toLong(), fileId)
            val currentRefBack = storageRef.child(
                    "$ownerUid/group_${getActGroupId()}/$customFileName")
            val localFileBack = File(backFilePath)
            currentRefBack.getFile(localFileBack).addOnSuccessListener(BackNameLogListener(customFileName))
            }
        }
    }

    /**
     * Builds both local image paths and records whether each file exists; e.g. root /ext, group 1,
     * card 5 and file id 7 give /ext/group_1/cid_5_fid_7.jpg and
     * /ext/group_1/cid_5_fid_7_back.jpg.
     */
    private fun loadLocalFilePaths() {
        // Without an external files directory it returns at once, leaving the paths and existence
        // flags as they were.
        val root = extDirFilesPath ?: return
        var customFileName = buildFrontFileName(cardId.toLong(), fileId)
        frontFilePath = "$root/group_${getActGroupId()}/$customFileName"
        frontFileExists = File(frontFilePath).exists()
        customFileName = buildBackFileName(cardId.toLong(), fileId)
        backFilePath = "$root/group_${getActGroupId()}/$customFileName"
        backFileExists = File(backFilePath).exists()
    }

    /**
     * With the save button showing, the back key plays its close animation and then leaves through
     * finishAfterAnimation, which reports an update without saving the rotation; otherwise it
     * leaves at once.
     */
    private fun handleBackPress() {
        if (fabSaveRotation.visibility == View.VISIBLE) { hideSaveFab() }
        else { onBackPressed() }
    }

    /**
     * Plays the 600 ms close animation and, when it ends, calls finishAfterAnimation, so hiding
     * the button this way also leaves the screen.
     */
    private fun hideSaveFab(){
        val animationForSaveBtn =
                AnimationUtils.loadAnimation(this, R.anim.fab_close).apply {
                    duration = 600
                    setAnimationListener(object : AnimationEndListener() {
                        override fun onAnimationEnd(animation: Animation) { finishAfterAnimation() }
                    }
                )
            }
        fabSaveRotation.startAnimation(animationForSaveBtn)
    }

    /**
     * Fills the shared state in a fixed order: ids from the intent, card from the DAO, orientation
     * and mode, paths or storage references, angle, and only then the pager adapter whose
     * fragments read all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.t_card_view_activity)
        context = this
        dbName          = getActDbName()

        cardViewContainer.setBackgroundColor(getAppBarColor())

        // Both extras are required; a missing one throws here.
        cardId          = intent.getStringExtra(AppConstants.cardIdKey)!!
        childNameFront  = intent.getStringExtra(AppConstants.childNameKey)!!
        // Stores the open card id in shared preferences.
        sharedPref.edit().putString(AppConstants.cardIdKey, cardId).apply()
        val cardDao = CardsDao(this, dbName)
        card = cardDao.getCard(cardId)
        fileId = card?.cardId ?: 0
        // When the card or its id is missing only cardIsNotAvailable runs; the pager and toolbar
        // are not set up.
        if (card == null || card?.cardId == null) { cardIsNotAvailable() }
        else{
            if (card?.name != null) { card?.name?.let { title = it } } else { title = ""
                Toast.makeText(this, getString(R.string.empty_name_string), Toast.LENGTH_SHORT).show()
            }
            // The DAO's vertical flag decides the landscape state.
            isLandscape = cardDao.isVerticalFlagSet(cardId)
            isOfflineMode = getSharedPref().getBoolean("offlineMode", false)
            // Offline, the title is greyed and local files are used; if the front file is missing,
            // the storage references are built and a download of both sides starts, but the pages
            // are set up without waiting for it, so the front page loads from frontStorageRef.
            if (isOfflineMode) {
                cardViewToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textHintColor))
                loadLocalFilePaths()
                if (!frontFileExists) {
                    initStorageRefs(cardId.toLong(), fileId)
                    createCloudSyncThread().start()
                }
            } else {
                // Online the pages load from the cloud, whatever an offline card left here.
                frontFileExists = false
                initStorageRefs(cardId.toLong(), fileId)
            }
            // A card flagged landscape starts at 90 degrees, so its stored image is shown turned a
            // quarter.
            rotationAngle = if (isLandscape) 90f else 0f
            // A fresh adapter creates the two CardFragment pages; the depth transformer animates
            // swipes between them.
            two_page_pager.adapter = CardPagerAdapter(supportFragmentManager)
            two_page_pager.setPageTransformer(true, DepthPageTransformer())
            // Page selections go to onPageChanged, whose body is empty.
            two_page_pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(position: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(i: Int) { onPageChanged(i) }
            })
            // In portrait the toolbar becomes the action bar with an up arrow and the card title;
            // in landscape the toolbar is hidden.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                cardViewContainer.fitsSystemWindows = true
                setSupportActionBar(cardViewToolbar)
                cardViewToolbar.setBackgroundColor(getAppBarColor())
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                setTitle(title)
            } else {
                cardViewToolbar.visibility = View.GONE
            }
        }
    }

    /**
     * Inflates the card menu and sets the icons of three items; the orientation icon shows the
     * landscape or portrait crop symbol to match isLandscape.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.t_card_view_menu, menu)
        orientationMenuItem = menu.findItem(R.id.card_view_orientation)
        val iconicsDrawable: IconicsDrawable = if (isLandscape)
            IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_landscape)
                    .colorRes(R.color.white).sizeDp(18)
        else IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_portrait)
                .colorRes(R.color.white).sizeDp(18)
        orientationMenuItem.icon = iconicsDrawable
        menu.findItem(R.id.card_view_rotate_right).apply {
            icon = IconicsDrawable(context, CommunityMaterial.Icon2.cmd_rotate_right)
                    .colorRes(R.color.white).sizeDp(18)
        }
        menu.findItem(R.id.card_view_rotate_left).apply {
            icon = IconicsDrawable(context, CommunityMaterial.Icon2.cmd_rotate_left)
                    .colorRes(R.color.white).sizeDp(18)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Consumes the back key on both press and release but acts only on the press, so
     * handleBackPress runs once per tap in place of the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (event.action == KeyEvent.ACTION_DOWN)  handleBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each rotate action shows the save button, adds 90 (right) or subtracts 90 (left) from the
     * angle, flips isLandscape, updates the orientation icon and sets a new adapter so the pages
     * reload with the new values; e.g. from portrait at 0, two right turns give 90 landscape and
     * then 180 portrait.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow calls onBackPressed without going through finishAfterAnimation, so no
            // update result is set here.
            android.R.id.home -> onBackPressed()
            R.id.card_view_rotate_left -> {
                showSaveFab()
                if (!isLandscape) {
                    isLandscape = true
                    rotationAngle -= 90.0f
                    two_page_pager.adapter = CardPagerAdapter(supportFragmentManager)
                    orientationMenuItem.icon = IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_landscape)
                            .colorRes(R.color.white).sizeDp(18)
                } else {
                    rotationAngle -= 90.0f
                    two_page_pager.adapter = CardPagerAdapter(supportFragmentManager)
                    isLandscape = false
                    orientationMenuItem.icon = IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_portrait)
                            .colorRes(R.color.white).sizeDp(18)
                }
            }
            R.id.card_view_rotate_right -> {
                showSaveFab()
                if (!isLandscape) {
                    isLandscape = true
                    rotationAngle += 90.0f
                    two_page_pager.adapter = CardPagerAdapter(supportFragmentManager)
                    orientationMenuItem.icon = IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_landscape)
                            .colorRes(R.color.white).sizeDp(18)
                } else {
                    rotationAngle += 90.0f
                    two_page_pager.adapter = CardPagerAdapter(supportFragmentManager)
                    isLandscape = false
                    orientationMenuItem.icon = IconicsDrawable(context, CommunityMaterial.Icon.cmd_crop_portrait)
                            .colorRes(R.color.white).sizeDp(18)
                }
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves the rotation: writes the orientation flag, turns the image files by the saved angle
     * and uploads them with the database, then closes through hideSaveFab without waiting for the
     * asynchronous work.
     */
    fun saveCardAfterRotation(v: View) {
        var tempFile    : File? = null
        var tempFileBack: File? = null

        // Online, the images are turned in temporary copies; if preparing the temp folder or files
        // throws IOException, a confirm dialog is shown and nothing is saved.
        if (!isOfflineMode) {
            try {
                getTempFilePath().mkdirs()
                tempFile = this.tempFile
                tempFileBack = this.tempFileBack
            } catch (e: IOException) {
                CardUtils.createConfirmDialog(this){}.show()
                return
            }
        }

        val cardDao = CardsDao(context, dbName)
        // The landscape flag adds a quarter turn when the card is displayed, so it is taken off
        // the angle written into the files; e.g. one right turn from portrait gives 90, saved as
        // flag 1 with a file turn of 0, while one left turn gives -90, saved as flag 1 with a file
        // turn of -180.
        if (isLandscape) {
            rotationAngle -= 90f
            cardDao.setVerticalFlag(cardId, 1)
        }
        else cardDao.setVerticalFlag(cardId, 0)

        // Offline, the local files are overwritten in place; the back is turned only if it existed
        // when the screen opened.
        if (isOfflineMode) {
            rotateAndSaveFile(frontFilePath, rotationAngle)
            if (backFileExists) rotateAndSaveFile(backFilePath, rotationAngle)
            try {
                // Emptying Glide's photo cache directory makes later loads read the rewritten
                // files rather than cached images.
                FileUtils.cleanDirectory(GlideApp.getPhotoCacheDir(this))
            } catch (e: Exception) { e.printStackTrace() }
            // Emptying childNameFront makes initStorageRefs rebuild the front path from the card
            // and file ids instead of reusing the intent value.
            childNameFront = ""
            initStorageRefs(cardId.toLong(), fileId)

            // Without a back file only the front is uploaded.
            if(backFileExists){
                buildUploadThread(
                        frontStorageRef, frontFilePath,
                        backStorageRef, backFilePath ).start()
            }else{
                buildUploadThread(
                        frontStorageRef, frontFilePath,
                        null, null ).start()
            }
        } else {
            // The back download starts only when the metadata check found a back image and a
            // reference exists; the downloaded copy is then turned in place.
            var backDownload: Task<FileDownloadTask.TaskSnapshot>? = null
            if (isBackFileReady &&
                    backStorageRef != null) {
                backDownload =
                backStorageRef?.getFile(tempFileBack!!)?.addOnSuccessListener( object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                    override fun onSuccess(p0: FileDownloadTask.TaskSnapshot?) {
                        rotateAndSaveFile(
                                tempFileBack!!.absolutePath,
                                rotationAngle
                        )
                    }
                } )
            }
            // The front upload and the database upload start only after the front download and
            // rotation succeed. On failure the exception is only logged.
            // With a back side, they wait for its download too; the uploads overwrite the images.
            // A back that could not be downloaded is not uploaded.
            frontStorageRef?.getFile(tempFile!!)?.addOnSuccessListener( object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                override fun onSuccess(p0: FileDownloadTask.TaskSnapshot?) {
                    Log.i("MyLog", "storageRefFront?.getFile - Success")
                    rotateAndSaveFile(
                            tempFile!!.absolutePath,
                            rotationAngle )
                    if(backDownload != null){
                        backDownload!!.addOnCompleteListener {
                            buildUploadThread(
                                    frontStorageRef  ,
                                    tempFile!!.absolutePath,
                                    if (it.isSuccessful) backStorageRef else null,
                                    tempFileBack?.absolutePath
                            ).start()
                        }
                    }else {
                        buildUploadThread(
                                frontStorageRef  ,
                                tempFile!!.absolutePath,
                                null,
                                null
                        ).start()
                    }
                    createDbUploadThread(
                            getActGroupId() ).start()
                }
            })?.addOnFailureListener(LogFailureListener)
            // The cache is emptied right after the downloads are started, before they finish.
            try {
                FileUtils.cleanDirectory(GlideApp.getPhotoCacheDir(this))
            } catch (e: Exception) { e.printStackTrace() }
        }
        // The screen ends once the close animation finishes; the uploads go on through their task
        // listeners.
        hideSaveFab()
    }

    /**
     * Front image file name, e.g. card 5 and file id 7 give cid_5_fid_7.jpg.
     */
    private fun buildFrontFileName(cardId: Long, fileId: Int): String {
        return "cid_${cardId}_fid_${fileId}.jpg"
    }

    /**
     * Back image file name, the front name with _back before the extension, e.g.
     * cid_5_fid_7_back.jpg.
     */
    private fun buildBackFileName(cardId: Long, fileId: Int): String {
        return "cid_${cardId}_fid_${fileId}_back.jpg"
    }

    /**
     * Builds both storage references and starts a metadata request on the back one whose outcome
     * sets isBackFileReady; until it completes, the flag keeps its earlier value.
     */
    private fun initStorageRefs(cardId: Long, fileId:Int) {
        val storageRef  = FirebaseStorage.getInstance().reference

        val user        = FirebaseAuth.getInstance().currentUser
        val ownerUid     = user?.uid

        // An intent-supplied front path is kept; only an empty one is rebuilt as
        // uid/group_<id>/<front name>.
        if(childNameFront == ""){ childNameFront = "$ownerUid/group_${getActGroupId()}/${buildFrontFileName(cardId, fileId)}" }
        frontStorageRef = storageRef.child(childNameFront)
        childNameBack   = "$ownerUid/group_${getActGroupId()}/${buildBackFileName(cardId, fileId)}"
        backStorageRef  = storageRef.child(childNameBack)
        backStorageRef?.metadata
                ?.addOnSuccessListener(EnableFlagOnSuccess)
                ?.addOnFailureListener(DisableFlagOnFailure)
    }

    /**
     * Returns an unstarted thread that uploads the front file and, when backRef is set, the back
     * file as JPEG; backPath must then be non-null.
     */
    private fun buildUploadThread(frontRef: StorageReference?, frontPath:String,
                                  backRef : StorageReference?, backPath :String?)
            : Thread{
        return object : Thread(){ override fun run() {

            val frontUri = CardUtils.getUriFromPath(
                    applicationContext,
                    frontPath)
            val metadata = StorageMetadata.Builder()
                    .setContentType("image/jpeg").build()
            // The offline preference is read again inside the thread; online, each uploaded file
            // is deleted after success because it is a temporary copy, and the front success also
            // posts a message on the default EventBus, while offline the local files stay.
            val offlineMode = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                    .getBoolean("offlineMode", false)

            frontRef?.putFile(frontUri, metadata)?.addOnSuccessListener( object :
                OnSuccessListener<UploadTask.TaskSnapshot>{
                override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
                    if (!offlineMode) {
                        EventBus.getDefault().post(MessageHolder("upload after rotate complete"))
                        FileUtils.deleteQuietly(File(frontPath))
                    }
                    Log.i("MyLog", "OnSuccessListener  : frontFile - Success")
                } })
            if(backRef !=null){
                val backUri = CardUtils.getUriFromPath(
                        applicationContext,
                        backPath!!)
                backRef.putFile(backUri, metadata).addOnSuccessListener( object : OnSuccessListener<UploadTask.TaskSnapshot>{
                    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
                        if (!offlineMode) FileUtils.deleteQuietly(File(backPath))
                        Log.i("MyLog", "OnSuccessListener  : backFile - Success")
                    } })
            }
        }}
    }

    /**
     * Overwrites the file at filePath with the rotated bitmap. If loadRotatedBitmap returns null the
     * file is left untouched; an IOException is printed and swallowed.
     */
    private fun rotateAndSaveFile(filePath: String, rotationAngle: Float) {
        try {
            val rotateBitmap = CardUtils.loadRotatedBitmap(filePath, rotationAngle) ?: return
            val out = FileOutputStream(filePath)
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            // The bitmap is recycled once written, so it cannot be used after this call.
            rotateBitmap.recycle()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun onPageChanged(position: Int) {}

    /**
     * Exposes two pages, numbered 1 for the front and 2 for the back through newInstance(i + 1); a
     * new instance is set after each rotation.
     */
    inner class CardPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(i: Int): Fragment { return CardFragment.newInstance(i + 1) }
        override fun getCount()    : Int           { return 2 }
        override fun getPageTitle(position: Int)   : CharSequence? { return null  }
    }
    /**
     * Shows one side of the card, chosen by its page number, reading the activity's companion
     * fields for paths, references and orientation.
     */
    class CardFragment : Fragment() {
        var pageNumber: Int = 0

        companion object {
            /**
             * Stores the 1-based page number in the arguments, where onActivityCreated reads it
             * back.
             */
            fun newInstance(sectionNumber: Int): CardFragment {
                val fragment = CardFragment()
                val args = Bundle()
                args.putInt("section_number", sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // A fragment created without arguments throws here.
            pageNumber = arguments?.getInt("section_number") ?: throw NullPointerException()
            when (pageNumber) {
                1   -> {
                    // Front page sources in priority order: the demo image when childNameFront
                    // equals AppConstants.zeroString, the local file when offline and present,
                    // otherwise frontStorageRef; each is rotated only in landscape and shows a
                    // placeholder while loading.
                    when {
                        childNameFront == AppConstants.zeroString -> {
                            val customFileName = "${activity?.getExternalFilesDir(null)?.path}/demo_card.jpg"
                            activity?.let {
                                if (isLandscape) {
                                    GlideApp.with(it)
                                            .load(customFileName)
                                            .transform(RotateTransformation(rotationAngle))
                                            .placeholder(R.drawable.icon_disabled_loaded)
                                            .into(fullscreen_card_detail)
                                }
                                else GlideApp.with(it)
                                        .load(customFileName)
                                        .placeholder(R.drawable.icon_disabled_loaded)
                                        .dontTransform()
                                        .into(fullscreen_card_detail)
                            }
                        }
                        frontFileExists && isOfflineMode->{
                            activity?.let {
                                if (isLandscape) {
                                    GlideApp.with(it)
                                            .load(frontFilePath)
                                            .transform(RotateTransformation(rotationAngle))
                                            .placeholder(R.drawable.icon_disabled_loaded)
                                            .into(fullscreen_card_detail)
                                } else GlideApp.with(it)
                                        .load(frontFilePath)
                                        .placeholder(R.drawable.icon_disabled_loaded)
                                        .dontTransform()
                                        .into(fullscreen_card_detail)
                            }
                        }
                        else ->{
                            activity?.let {
                                if (isLandscape) {
                                    GlideApp.with(it)
                                            .load(frontStorageRef)
                                            .transform(RotateTransformation(rotationAngle))
                                            .placeholder(R.drawable.icon_disabled_loaded)
                                            .into(fullscreen_card_detail)
                                }
                                else GlideApp.with(it)
                                        .load(frontStorageRef)
                                        .placeholder(R.drawable.icon_disabled_loaded)
                                        .dontTransform()
                                        .into(fullscreen_card_detail)
                            }
                        }
                    }
                }
                2   -> {
                    // Back page: when a local front exists, the local back is used, or the
                    // no-photo image if there is none; otherwise a URL lookup on backStorageRef
                    // decides between loading that reference and the no-photo image; with no
                    // reference the no-photo image shows.
                    when {
                        frontFileExists -> {
                            when {
                                backFileExists -> {
                                    activity?.let {
                                        if (isLandscape) GlideApp.with(it)
                                                .load(backFilePath)
                                                .transform(RotateTransformation(rotationAngle))
                                                .placeholder(R.drawable.icon_disabled_loaded)
                                                .into(fullscreen_card_detail)
                                        else GlideApp.with(it)
                                                .load(backFilePath)
                                                .placeholder(R.drawable.icon_disabled_loaded)
                                                .dontTransform()
                                                .into(fullscreen_card_detail)
                                    }
                                }
                                else -> {
                                    // The no-photo drawable is centered and scaled down to fit
                                    // rather than cropped.
                                    fullscreen_card_detail?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                    activity?.let {
                                        GlideApp.with(it)
                                                .load(R.drawable.no_photo)
                                                .dontTransform()
                                                .into(fullscreen_card_detail)
                                    }
                                }
                            }
                        }
                        backStorageRef != null -> {
                            // The lookup only confirms that the image exists and adds its URL to
                            // uriList; the image itself is loaded through the reference, and the
                            // activity is null-checked because the callback can arrive after the
                            // fragment is detached.
                            backStorageRef ?.downloadUrl?.addOnSuccessListener(object : OnSuccessListener<Uri> {
                                override fun onSuccess(uri: Uri) {
                                    uriList.add(uri)
                                    activity?.let {
                                        if (isLandscape) GlideApp.with(it)
                                                .load(backStorageRef)
                                                .transform(RotateTransformation(rotationAngle))
                                                .into(fullscreen_card_detail)
                                        else GlideApp.with(it)
                                                .load(backStorageRef)
                                                .dontTransform()
                                                .into(fullscreen_card_detail)
                                    }
                                }
                            }
                            )?.addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    fullscreen_card_detail?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                    activity?.let {
                                        GlideApp.with(it)
                                                .load(R.drawable.no_photo)
                                                .dontTransform()
                                                .into(fullscreen_card_detail)
                                    }
                                }
                            })
                        }
                        else -> {
                            fullscreen_card_detail?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                            activity?.let {
                                GlideApp.with(it)
                                        .load(R.drawable.no_photo)
                                        .dontTransform()
                                        .into(fullscreen_card_detail)
                            }
                        }
                    }
                }
                else    -> {  }
            }
        }

        /**
         * Inflates the single-image layout that fullscreen_card_detail refers to.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.t_fragment_card, container, false)
        }
    }

    /**
     * Logs the name of a downloaded front file; BackNameLogListener does the same for the back.
     */
    private class FrontNameLogListener(private val msg:String): OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(t: FileDownloadTask.TaskSnapshot?) {
            Log.i("MyLog", msg + " - OnSuccessListener")
        }
    }
    private class BackNameLogListener(private val msg:String): OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(t: FileDownloadTask.TaskSnapshot?) {
            Log.i("MyLog", msg + " - OnSuccessListener")
        }
    }
    /**
     * Logs the message, cause and stack trace of a failed front download during save.
     */
    private object LogFailureListener: OnFailureListener {
        override fun onFailure(exception: Exception) {
            Log.i("MyLog", "OnFailureListener  : msg - ${exception.message}")
            Log.i("MyLog", "OnFailureListener  : cause - ${exception.cause}")
            Log.i("MyLog", "OnFailureListener  : stackTrace - ${Log.getStackTraceString(exception)}")
        }
    }
    /**
     * Used for database uploads; it logs a fixed message without the exception.
     */
    private object UploadFailureLog : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.i("MyLog", "uploadDb - Fail")
        }
    }
    /**
     * This listener and EnableFlagOnSuccess record whether the back image's metadata could be
     * read, which saving online treats as the sign that a back image exists.
     */
    private object DisableFlagOnFailure : OnFailureListener {
        override fun onFailure(p0: Exception) {
            isBackFileReady = false
        }
    }
    private object EnableFlagOnSuccess : OnSuccessListener<StorageMetadata> {
        override fun onSuccess(taskSnapshot: StorageMetadata?) {
            isBackFileReady = true
        }
    }
}

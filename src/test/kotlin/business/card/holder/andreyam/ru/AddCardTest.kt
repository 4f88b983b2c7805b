/*
 * Runs the add-card flow on Robolectric the way a user would. It goes from the launch screen to
 * the main list, through the FAB popup and the camera or gallery, across the crop screens, into
 * the form with its label, link, tag and category dialogs, and on to saving. It then reads the
 * rows and files that saving leaves. Every activity hop is done by hand: a started intent is taken
 * from the shadow, the next activity is built from it, and its result is fed back with
 * receiveResult. Saving, uploads and recognition are waited on with idle(), which advances the
 * main looper and its clock.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.backup.OcrResultHandler
import app.imageutil.BitmapSampler
import app.model.SearchCard
import business.card.items.FieldItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import business.card.holder.andreyam.ru.views.fab.menu.PopupMenuActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter
import com.afollestad.materialdialogs.list.getListAdapter
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.qhutch.bottomsheetlayout.BottomSheetLayout
import com.yalantis.ucrop.UCropActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Adding a card (camera/gallery → crop → form → save, uploads, list) and text recognition. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddCardTest {
    private val app = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache: each test has new folders. */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Several tests sign in, so signing out afterwards lets each test start without a Firebase
     * user.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** Runs the main looper (and its clock) while background work finishes. */
    private fun idle(ms: Long = 300) {
        // Advances the clock in 50 ms steps with a 10 ms real sleep after each, giving threads
        // time to post results. The default 300 gives 6 steps and 1500 gives 30, while anything
        // under 50 gives none because of integer division.
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    }

    /**
     * The latest dialog must be a MaterialDialog, or the cast throws.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun MaterialDialog.click(which: WhichButton) = getActionButton(which).performClick()
    /**
     * Clicks row i through the list adapter, as a tap on that row would.
     */
    private fun MaterialDialog.pick(i: Int) = (getListAdapter() as PlainListDialogAdapter).itemClicked(i)
    /**
     * Fills the input dialog's field and confirms with the positive button.
     */
    private fun MaterialDialog.type(s: String) { getInputField().setText(s); click(WhichButton.POSITIVE) }
    private fun Activity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /**
     * Keys are string resource ids resolved to preference keys. Booleans are stored as booleans,
     * and every other value must be a String or the cast throws. commit() writes synchronously, so
     * the values are in place before an activity reads them.
     */
    private fun settings(vararg pairs: Pair<Int, Any>) = PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
        for ((key, v) in pairs) if (v is Boolean) putBoolean(app.getString(key), v) else putString(app.getString(key), v as String)
    }.commit()

    /**
     * Writes a w×h white JPEG to any URI the resolver can open, drawing each line at x 40 with its
     * baseline at 100 + 110 × i. Three lines therefore sit at 100, 210 and 320.
     */
    private fun jpeg(uri: Uri, w: Int, h: Int, vararg lines: String) = app.contentResolver.openOutputStream(uri)!!.use {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 56f }
        Canvas(bitmap).apply { drawColor(Color.WHITE); lines.forEachIndexed { i, s -> drawText(s, 40f, 100f + 110f * i, paint) } }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
    }

    /**
     * Registers an activity of another package that answers the action, and the type when one is
     * given, in the default category. This lets the app find a handler for the intent.
     */
    private fun handles(action: String, type: String? = null) {
        val pm = shadowOf(app.packageManager)
        val component = ComponentName("other.app", action)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply { type?.let { addDataType(it) }; addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** The main screen after the first launch (databases seeded, demo card). */
    private fun mainScreen(): MainViewActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // LaunchActivity writes its first-launch data in the background, so the loop waits until
        // the personal database holds a card before pressing start.
        while (CardsDao(launch, AppConstants.personalDbName).countCards() == 0) idle(50)
        launch.findViewById<View>(R.id.btn_start).performClick()
        // The main screen is built from the intent the start button fired, then idled so its lists
        // load.
        return Robolectric.buildActivity(MainViewActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get().also { idle() }
    }

    /** FAB → popup menu → the chosen source's intent. */
    private fun chooseSource(main: MainViewActivity, button: Int): Intent {
        // The popup is built from main's started intent, and the chosen button sets its result.
        // That result goes back to main, whose next started intent is the camera or gallery
        // request returned here.
        main.findViewById<View>(R.id.fab).performClick()
        val popupIntent = shadowOf(main).nextStartedActivity
        val popup = Robolectric.buildActivity(PopupMenuActivity::class.java, popupIntent).setup().get()
        popup.findViewById<View>(button).performClick()
        shadowOf(main).receiveResult(popupIntent, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Delivers the result that `to` set back to `from`, as the answer to the request.
     */
    private fun <T : Activity> result(from: Activity, request: Intent, to: T) =
        shadowOf(from).receiveResult(request, shadowOf(to).resultCode, shadowOf(to).resultIntent)

    /**
     * Other activities may be started before the form, so intents are skipped until one targets
     * AddCardActivity.
     */
    private fun nextAddCard(main: Activity): Intent {
        var intent = shadowOf(main).nextStartedActivity
        while (intent.component?.className != AddCardActivity::class.java.name) intent = shadowOf(main).nextStartedActivity
        return intent
    }

    /**
     * Opens the database file with flags 0 (read-write) and turns each row into a column-to-string
     * map. generateSequence stops at the first null, which comes once the cursor has no next row,
     * and use closes both the cursor and the database.
     */
    private fun rows(table: String, db: String = AppConstants.personalDbName): List<Map<String, String?>> =
        SQLiteDatabase.openDatabase(app.getDatabasePath(db).path, null, 0).use { d ->
            d.rawQuery("SELECT * FROM $table", null).use { c ->
                generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
            }
        }

    /**
     * Opens the form directly, skipping camera and crop. The source is a 900×500 JPEG with three
     * text lines under the external files temp folder, which later tests read back or scale.
     */
    private fun addCardScreen(): AddCardActivity {
        CardsDao(app, AppConstants.personalDbName).insertCategory("Work")
        val photo = File(app.getExternalFilesDir(null), "temp/photo.jpg").apply { parentFile!!.mkdirs() }
        jpeg(Uri.fromFile(photo), 900, 500, "Ann Lee", "www.acme.com", "ann@acme.com")
        return Robolectric.buildActivity(AddCardActivity::class.java,
                Intent(app, AddCardActivity::class.java).putExtra(AppConstants.sourceFilePathKey, photo.path)).setup().get()
    }

    @Test
    fun cameraShotCroppedFilledSavedAfterSignInAndShownOnMainPage() {
        // Camera permission and a capture handler let the camera button start its intent.
        // Recognition is kept from starting on its own.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        handles(MediaStore.ACTION_IMAGE_CAPTURE)
        settings(R.string.auto_start_recognition to false)
        val main = mainScreen()
        val capture = chooseSource(main, R.id.btnCamera)
        // The shot is written to the EXTRA_OUTPUT URI the app supplied, as a camera app would.
        // RESULT_OK then carries no data, because the file is the result.
        jpeg(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, 900, 500)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        // CropActivity opens uCrop in turn, so results flow back in two hops: uCrop to
        // CropActivity, then CropActivity to main.
        val cropIntent = shadowOf(main).nextStartedActivity
        val crop = Robolectric.buildActivity(CropActivity::class.java, cropIntent).setup().get()
        val uCropIntent = shadowOf(crop).nextStartedActivity
        val uCrop = Robolectric.buildActivity(UCropActivity::class.java, uCropIntent).setup().get()
        shadowOf(uCrop).clickMenuItem(UCropActivity.MENU_CROP)
        result(crop, uCropIntent, uCrop)
        shadowOf(crop).clickMenuItem(R.id.menu_done)
        result(main, cropIntent, crop)
        val addIntent = nextAddCard(main)
        val add = Robolectric.buildActivity(AddCardActivity::class.java, addIntent).setup().get()
        idle()

        // Every text field gets a value, so the saved row can be checked column by column below.
        val fields = mapOf(R.id.etNewCardName to "Ann Lee", R.id.etNewCardOrg to "Acme", R.id.etNewCardPos to "Boss",
                R.id.etNewCardAddress to "Main st 1", R.id.etNewCardPhone1 to "111", R.id.etNewCardPhone2 to "222",
                R.id.etNewCardPhone3 to "333", R.id.etNewCardSite to "acme.com", R.id.etNewCardEmail to "a@acme.com",
                R.id.etNewCardEmailPersonal to "p@home.org", R.id.etNewCardEmailOther to "o@other.org", R.id.etNewCardNote to "met at expo")
        fields.forEach { (id, v) -> add.type(id, v) }
        add.findViewById<View>(R.id.imgEditLabel1).performClick()
        // The last entry of the label list asks for a custom name. Desk is then saved both as
        // phone label 1 and as a custom label.
        dialog().let { it.pick((it.getListAdapter() as PlainListDialogAdapter).itemCount - 1) }
        dialog().type("Desk")
        add.findViewById<View>(R.id.imgEditLabel2).performClick()
        // Entry 2 is saved as Mobile for phone 2. Phone 3's label is left alone and saves as an
        // empty string.
        dialog().pick(2)
        add.findViewById<View>(R.id.imgAddSnLink).performClick()
        // Picking the first network adds a link row whose field already holds that network's
        // address prefix. Appending the user name gives the full link stored in tab_sn_links.
        dialog().pick(0)
        idle()
        add.findViewById<RecyclerView>(R.id.rvSocial).getChildAt(0).findViewById<EditText>(R.id.etSocialLink).append("annlee")
        // Item 1 of the first tag spinner opens a dialog for a new tag. vip is saved as tag_1,
        // while tag_2 stays empty.
        add.findViewById<Spinner>(R.id.spinnerTagOne).setSelection(1)
        idle()
        dialog().type("vip")
        idle()

        // Saving while signed out asks to sign in, and confirming starts the sign-in activity
        // answered below.
        add.findViewById<View>(R.id.addCardFab).performClick()
        dialog().click(WhichButton.POSITIVE)
        val signIn = shadowOf(add).nextStartedActivity
        // The tokenId value names the user's storage folder, which is checked as
        // firebase-storage/uid7 further down.
        val account = GoogleSignInAccount.zaa("""{"tokenId":"uid7","expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"o"}""")
        shadowOf(add).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        // The next dialog is declined, and saving and uploading then get 1.5 seconds of looper
        // time.
        dialog().click(WhichButton.NEGATIVE)
        idle(1500)
        assertTrue(add.isFinishing)

        val card = rows("Table_Main").single { it["name"] == "Ann Lee" }
        // Some columns hold plain text and others hold encryptField output, so the second group is
        // compared after decryptField.
        val plain = mapOf("name" to "Ann Lee", "card_phone_1" to "111", "note" to "met at expo", "tag_1" to "vip", "tag_2" to "", "categories_id" to "1")
        val coded = mapOf("organization" to "Acme", "office_position" to "Boss", "address" to "Main st 1", "card_phone_2" to "222",
                "card_phone_3" to "333", "site_address" to "acme.com", "email" to "a@acme.com")
        assertEquals(plain, card.filterKeys { it in plain })
        assertEquals(coded, card.filterKeys { it in coded }.mapValues { CardUtils.decryptField(it.value!!) })
        val id = card["_id"]
        // There is one phone_labels row, keyed by the card's _id.
        assertEquals(listOf(id, "Desk", "Mobile", ""), rows("phone_labels").single().let { listOf(it["pl_card_id"], it["phone_label_1"], it["phone_label_2"], it["phone_label_3"]) })
        assertEquals(listOf("Desk"), rows("custom_labels").map { it["custom_label_name"] })
        assertEquals(listOf(id, "www.facebook.com/annlee"), rows("tab_sn_links").single().let { listOf(it["link_card_id"], it["link_value"]) })
        assertEquals(listOf(id, "p@home.org", "o@other.org"), rows("tab_extra_emails").single().let { listOf(it["emails_card_id"], it["email_personal"], it["email_other"]) })
        // An image name combines the card _id with its card_file_id under the group folder. The
        // same name is checked locally and in the storage folder, together with the uploaded
        // group_1.db.
        val name = "group_1/cid_${id}_fid_${card["card_file_id"]}.jpg"
        assertTrue(File(add.extDirFilesPath, name).length() > 0)
        val bucket = File(app.filesDir, "firebase-storage/uid7")
        assertTrue(File(bucket, name).exists() && File(bucket, "group_1.db").exists())

        // Handing the form's result to main reloads its list, where the demo card plus the new
        // card make 2.
        result(main, addIntent, add)
        idle()
        assertEquals(2, main.findViewById<RecyclerView>(R.id.card_list_rv).adapter!!.itemCount)
    }

    @Test
    fun galleryPictureSmartCroppedAsVerticalCardWithBackShot() {
        // The user is signed in before the flow, so saving below needs no sign-in step.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("uid8", null))
        BitmapSampler.cachedMaxTextureSize = 2048 // the host has no EGL to ask
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        handles(MediaStore.ACTION_IMAGE_CAPTURE)
        handles(Intent.ACTION_GET_CONTENT, "image/*")
        // Fast crop sends both pictures through SmartCropActivity, and DoNotAdd keeps saving from
        // starting a contact insert.
        settings(R.string.use_fast_crop_key to true, R.string.auto_start_recognition to false, R.string.contact_add_key to "DoNotAdd")
        val main = mainScreen()
        val pick = chooseSource(main, R.id.btnGallery)
        val picture = File(app.cacheDir, "picked.jpg")
        // 500×900 is taller than wide, and the saved card records this as vertical with vf_value
        // 1.
        jpeg(Uri.fromFile(picture), 500, 900)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Builds the crop screen from the caller's started intent and gives it a second to load.
        // It then confirms with the FAB and returns the result to the caller.
        fun smartCrop(from: Activity) {
            val cropIntent = shadowOf(from).nextStartedActivity
            val crop = Robolectric.buildActivity(SmartCropActivity::class.java, cropIntent).setup().get()
            idle(1000)
            crop.findViewById<View>(R.id.fab).performClick()
            idle()
            result(from, cropIntent, crop)
        }
        smartCrop(main)
        val add = Robolectric.buildActivity(AddCardActivity::class.java, nextAddCard(main)).setup().get()
        idle()
        // Page 1 holds the back side, and the camera menu item takes the back picture after its
        // confirmation dialog.
        add.findViewById<ViewPager>(R.id.twoPagePager).currentItem = 1
        shadowOf(add).clickMenuItem(R.id.action_camera)
        dialog().click(WhichButton.POSITIVE)
        val capture = shadowOf(add).nextStartedActivity
        jpeg(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, 500, 900)
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null)
        smartCrop(add)
        add.type(R.id.etNewCardName, "Vertical")
        add.findViewById<View>(R.id.addCardFab).performClick()
        idle(1500)

        val id = rows("Table_Main").single { it["name"] == "Vertical" }["_id"]
        assertEquals(listOf(id, "1"), rows("Vertical_flags").single().let { listOf(it["vf_card_id"], it["vf_value"]) })
        // Front and back are saved as fid_1 and fid_1_back, both locally and in storage.
        for (side in listOf("", "_back")) {
            val name = "group_1/cid_${id}_fid_1$side.jpg"
            assertTrue(File(add.extDirFilesPath, name).length() > 0)
            assertTrue(File(app.filesDir, "firebase-storage/uid8/$name").exists())
        }
    }

    @Test
    fun emptyOrTakenNameRefusedAndBackDiscardsNewCategoryBySetting() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("uid9", null))
        // A back action of "1" makes Back discard the new card, as the end of the test checks.
        settings(R.string.auto_start_recognition to false, R.string.on_back_action_key to "1")
        // A card named Taken exists beforehand, so typing that name must be refused as a
        // duplicate.
        CardsDao(app, AppConstants.personalDbName).insertCard(SearchCard().apply { name = "Taken"; organization = ""; officePosition = "" })
        val add = addCardScreen()
        idle()
        add.findViewById<View>(R.id.addCardFab).performClick()
        assertEquals(add.getString(R.string.error_key_blank), ShadowToast.getTextOfLatestToast())
        add.type(R.id.etNewCardName, "Taken")
        add.findViewById<View>(R.id.addCardFab).performClick()
        assertEquals(add.getString(R.string.error_key_exists), ShadowToast.getTextOfLatestToast())
        // Neither refused save wrote a row, so Taken's row is the only one.
        assertEquals(1, rows("Table_Main").size)

        // Selection 0 opens a new-category dialog, and the typed fresh comes back capitalised as
        // Fresh.
        add.findViewById<Spinner>(R.id.spinnerCategory).setSelection(0)
        idle()
        dialog().type("fresh")
        idle()
        assertEquals("Fresh", add.findViewById<Spinner>(R.id.spinnerCategory).selectedItem)
        // The source photo path is kept, so the test can check that discarding deletes the file.
        val photo = add.intent.getStringExtra(AppConstants.sourceFilePathKey)!!
        add.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle(1500)
        assertTrue(add.isFinishing)
        // Discarding removes the photo and the category created on this screen, and it leaves no
        // new card.
        assertFalse(File(photo).exists())
        assertFalse(rows("Categories_list").any { it["category_name"] == "Fresh" })
        assertEquals(1, rows("Table_Main").size)
    }

    @Test
    fun contactPhotoIsScaledToTravelInTheIntent() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("uid11", null))
        // With contact adding on, saving starts a contact insert among other intents, hence the
        // loop that skips to it.
        settings(R.string.auto_start_recognition to false, R.string.contact_add_key to "Add")
        val add = addCardScreen()
        idle()
        add.type(R.id.etNewCardName, "Ann Lee")
        add.findViewById<View>(R.id.addCardFab).performClick()
        idle(1500)
        var insert = shadowOf(add).nextStartedActivity
        while (insert.action != ContactsContract.Intents.Insert.ACTION) insert = shadowOf(add).nextStartedActivity
        // The photo travels in the intent's DATA list as the one ContentValues row with the photo
        // MIME type.
        val photo = insert.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA)!!
            .single { it.getAsString(ContactsContract.Data.MIMETYPE) == ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }
            .getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO)
        // The 900 px width shrinks to 720, a factor of 0.8.
        assertEquals(720, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)  // the 900 px shot
    }

    @Test
    fun smartCropTakesAPictureAsWideAsItsArea() {
        BitmapSampler.cachedMaxTextureSize = 2048
        val picture = File(app.cacheDir, "exact.jpg")
        // The picture is exactly as wide as the crop area, which is the screen width less two
        // toolbar margins. For example, a 320 px screen with 16 px margins gives a 288×144
        // picture.
        val width = app.resources.displayMetrics.widthPixels - 2 * app.resources.getDimensionPixelSize(R.dimen.toolbar_margin_extended)
        jpeg(Uri.fromFile(picture), width, width / 2)
        val out = File(app.cacheDir, "cropped.jpg")
        val crop = Robolectric.buildActivity(SmartCropActivity::class.java, Intent(app, SmartCropActivity::class.java)
            .setData(Uri.fromFile(picture)).putExtra(AppConstants.resultFilePathKey, out.path)).setup().get()
        idle(1000)
        crop.findViewById<View>(R.id.fab).performClick()
        idle()
        // Confirming yields RESULT_OK and writes the cropped image to the resultFilePathKey path.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        assertTrue(out.length() > 0)
    }

    @Test
    fun refusedSignInClosesItsProgressDialog() {
        settings(R.string.auto_start_recognition to false)
        val add = addCardScreen()
        idle()
        add.findViewById<View>(R.id.addCardFab).performClick()
        dialog().click(WhichButton.POSITIVE)
        // An account without a tokenId cannot sign in.
        val account = GoogleSignInAccount.zaa("""{"expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"o"}""")
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        assertFalse(dialog().isShowing)
        assertEquals(add.getString(R.string.message_sign_in_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recognizedLinesFillSiteEmailAndChosenFieldAndAreSavedOnBack() {
        // Recognition is not turned off here, so opening the form reads the photo's three lines
        // into the sheet.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("uid10", null))
        settings(R.string.contact_add_key to "DoNotAdd")
        val add = addCardScreen()
        idle()
        val lines = add.findViewById<RecyclerView>(R.id.rvOcrResult)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.bottomSheetLayout).visibility)
        assertEquals(3, lines.adapter!!.itemCount)
        // Lines that look like a site and an email fill those fields without a tap.
        assertEquals("www.acme.com", add.text(R.id.etNewCardSite))
        assertEquals("ann@acme.com", add.text(R.id.etNewCardEmail))
        // Row 0's set-field button asks which field to fill, and entry 0 is the name.
        lines.getChildAt(0).findViewById<View>(R.id.btnSetField).performClick()
        dialog().pick(0)
        assertEquals("Ann Lee", add.text(R.id.etNewCardName))

        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first Back only collapses the recognition sheet, and the second asks whether to
        // save.
        add.dispatchKeyEvent(back)
        assertFalse(add.findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).isExpanded())
        add.dispatchKeyEvent(back) // asks: save
        dialog().click(WhichButton.POSITIVE)
        idle(1500)
        dialog().click(WhichButton.POSITIVE) // the recognition notice
        assertTrue(add.isFinishing)
        val id = rows("Table_Main").single { it["name"] == "Ann Lee" }["_id"]
        // The recognized lines are stored joined by newlines in tab_ocr_text, keyed by the card
        // _id.
        assertEquals(listOf(id, "Ann Lee\nwww.acme.com\nann@acme.com"),
                rows("tab_ocr_text").single().let { listOf(it["oct_text_card_id"], it["oct_text"]) })
    }

    @Test
    fun recognizedLinesKeepTheirTextWhenTheListRecyclesTheirRows() {
        settings(R.string.auto_start_recognition to false)
        val add = addCardScreen()
        // Forty rows cannot all fit in 400 px, so scrolling to the end makes the list reuse row
        // views.
        val lines = (0 until 40).map { "line $it" }
        OcrResultHandler(add, lines)
        val list = add.findViewById<RecyclerView>(R.id.rvOcrResult)
        // Exact 600×400 specs give the list a fixed viewport. Layout runs again after the scroll,
        // so rows are rebound.
        fun layOut() = list.run { measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)); layout(0, 0, 600, 400) }
        layOut()
        list.scrollToPosition(39)
        layOut()
        @Suppress("UNCHECKED_CAST") val items = list.adapter as FastItemAdapter<FieldItem>
        // Each item keeps its own text, so the values still match after the rows are recycled.
        assertEquals(lines, lines.indices.map { items.getAdapterItem(it).getText() })
    }
}

/*
 * Shared helpers for the Robolectric card tests. They store cards and their JPEG images the way
 * the app lays them out, open activities with the card id and cloud path extras, drive Material
 * dialogs and the main looper, and sign a user in against a local folder used as the cloud bucket.
 * storeCard, cardFile, upload and open all use the same file name pattern,
 * cid_<id>_fid_<fileId>[_back].jpg, so a test can store a card locally, copy it to the bucket and
 * open it by that path. signIn sets static state that signOut must undo after each test.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.task.CategoryInsertTask
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.database.CardDatabaseHelper
import app.model.SearchCard
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** A card stored the way AddCardActivity stores it (fields by column), with its front image and optional back. */
fun storeCard(ctx: Context, group: Int, name: String, fileId: Int, back: Boolean = false): Long {
    val card = SearchCard()
    card.name = name; card.groupId = 1; card.cardId = fileId
    card.organization = "vip"; card.officePosition = ""
    card.address = "+100"; card.title = "a note"
    // From note on, fields go through CardUtils.encryptField, as the screens decode them; address
    // and title stay plain.
    card.note = CardUtils.encryptField("+200"); card.email = CardUtils.encryptField("")
    card.fax = CardUtils.encryptField("al@ex.org"); card.phone = CardUtils.encryptField("ex.org")
    card.mobile = CardUtils.encryptField("Acme"); card.website = CardUtils.encryptField("Boss")
    card.tag = CardUtils.encryptField("Main St 1")
    // Group 0 goes to the work database and any other group to the personal one; the returned row
    // id names the image files.
    val id = CardsDao(ctx, if (group == 0) AppConstants.workDbName else AppConstants.personalDbName).insertCard(card)
    jpeg(cardFile(ctx, group, id, fileId, false), 40, 20)
    if (back) jpeg(cardFile(ctx, group, id, fileId, true), 40, 20)
    return id
}

fun cardFile(ctx: Context, group: Int, id: Long, fileId: Int, back: Boolean) =
    File(ctx.getExternalFilesDir(null), "group_$group/cid_${id}_fid_$fileId${if (back) "_back" else ""}.jpg")

fun jpeg(file: File, w: Int, h: Int) {
    file.parentFile!!.mkdirs()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(Color.RED)
    // The left half is red and the right half blue: with w = 40, columns 20 to 39 turn blue, so a
    // 180 degree turn moves the blue to the left.
    for (x in w / 2 until w) for (y in 0 until h) bmp.setPixel(x, y, Color.BLUE)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** Blue on the left: the image (red left half, blue right half) turned by 180 degrees. */
fun leftIsBlue(file: File): Boolean {
    val b = BitmapFactory.decodeFile(file.path) ?: return false
    // Samples column 2 at mid height. The threshold of 200 leaves room for JPEG color loss, and a
    // file that cannot be decoded yet counts as not rotated.
    return Color.blue(b.getPixel(2, b.height / 2)) > 200
}

/** Lets background threads finish, then runs the main looper 3 s on. */
fun letRun() { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }

/** Lets things run until cond holds (background tasks, uploads), 10 s at most. */
fun waitFor(cond: () -> Boolean) { for (i in 0 until 50) if (cond()) return else letRun() }

/**
 * Passes the id as a string and, by default, the bucket path of the front image with fileId 1
 * under u1; setup() drives the activity to resumed before letRun.
 */
fun <T : Activity> open(c: Class<T>, id: Long, child: String = "u1/group_1/cid_${id}_fid_1.jpg"): T =
    Robolectric.buildActivity(c, Intent(org.robolectric.RuntimeEnvironment.getApplication(), c)
        .putExtra(AppConstants.cardIdKey, id.toString()).putExtra(AppConstants.childNameKey, child)).setup().get().also { letRun() }

/**
 * Fails with a cast error if the latest dialog is not a MaterialDialog.
 */
fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
fun MaterialDialog.press(button: WhichButton) = getActionButton(button).performClick()
/**
 * Runs the looper first so the list rows are laid out, since findViewHolderForAdapterPosition
 * returns null for rows that are not.
 */
fun MaterialDialog.pick(index: Int) { letRun(); getRecyclerView().findViewHolderForAdapterPosition(index)!!.itemView.performClick() }

/** The card names the main screen's current page lists. */
fun listed(main: MainViewActivity): List<String> {
    // A page without the card list counts as empty, and only rows already laid out can be read.
    val list = main.findViewById<RecyclerView>(R.id.card_list_rv) ?: return emptyList()
    return (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.item_card_name).text.toString() }
}

/**
 * Signs a user in (the stand-in takes the token as uid), keeps the cloud bucket in a temp folder and
 * clears FileProvider's static cache of roots (each test has new folders).
 */
fun signIn(): File {
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("u1", null))
    // The auth and the storage root are static, so they outlive the test unless signOut resets
    // them.
    MainViewActivity.auth = FirebaseAuth.getInstance()
    FirebaseStorage.localRoot = java.nio.file.Files.createTempDirectory("bucket").toFile()
    return FirebaseStorage.localRoot
}

fun signOut() {
    FirebaseAuth.getInstance().signOut()
    MainViewActivity.auth = null
    FirebaseStorage.localRoot = null
}

/** The card's images as AddCardActivity uploads them: <uid>/group_<g>/<name>. */
fun upload(ctx: Context, bucket: File, group: Int, id: Long, fileId: Int, back: Boolean) {
    val local = cardFile(ctx, group, id, fileId, back)
    // Overwrites an earlier copy of the same file in the bucket.
    local.copyTo(File(bucket, "u1/group_$group/${local.name}"), true)
}

/** The main screen on a later launch, both databases seeded with four categories each. */
fun mainScreen(ctx: Context): org.robolectric.android.controller.ActivityController<MainViewActivity> {
    // get() blocks until both databases hold their categories, before the activity reads them.
    CategoryInsertTask().execute(CardDatabaseHelper(ctx, AppConstants.workDbName, 5), CardDatabaseHelper(ctx, AppConstants.personalDbName, 5),
        arrayOf("W1", "W2", "W3", "W4"), arrayOf("P1", "P2", "P3", "P4")).get()
    // A launch counter of 1 is what makes this a later launch; apply updates the in-memory
    // preferences before the activity is built.
    ctx.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("launch_counter", 1).apply()
    // Returns the controller rather than the activity, so tests can pause, stop and restart the
    // main screen.
    return Robolectric.buildActivity(MainViewActivity::class.java).setup().also { letRun() }
}

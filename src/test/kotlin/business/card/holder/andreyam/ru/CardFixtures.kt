package business.card.holder.andreyam.ru

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.model.SearchCard
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A card stored the way AddCardActivity stores it (fields by column), with its front image and optional back. */
fun storeCard(ctx: Context, group: Int, name: String, fileId: Int, back: Boolean = false): Long {
    val card = SearchCard()
    card.name = name; card.groupId = 1; card.cardId = fileId
    card.organization = "vip"; card.officePosition = ""
    card.address = "+100"; card.title = "a note"
    card.note = CardUtils.encryptField("+200"); card.email = CardUtils.encryptField("")
    card.fax = CardUtils.encryptField("al@ex.org"); card.phone = CardUtils.encryptField("ex.org")
    card.mobile = CardUtils.encryptField("Acme"); card.website = CardUtils.encryptField("Boss")
    card.tag = CardUtils.encryptField("Main St 1")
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
    for (x in w / 2 until w) for (y in 0 until h) bmp.setPixel(x, y, Color.BLUE)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Signs a user in (the stand-in takes the token as uid), keeps the cloud bucket in a temp folder and
 * clears FileProvider's static cache of roots (each test has new folders).
 */
fun signIn(uid: String = "u1"): File {
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    com.google.firebase.auth.FirebaseAuth.getInstance()
        .signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(uid, null))
    MainViewActivity.auth = com.google.firebase.auth.FirebaseAuth.getInstance()
    val root = java.nio.file.Files.createTempDirectory("bucket").toFile()
    com.google.firebase.storage.FirebaseStorage.localRoot = root
    return root
}

fun signOut() {
    com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
    MainViewActivity.auth = null
    com.google.firebase.storage.FirebaseStorage.localRoot = null
}

/** The card's images as AddCardActivity uploads them: <uid>/group_<g>/<name>. */
fun upload(ctx: Context, bucket: File, uid: String, group: Int, id: Long, fileId: Int, back: Boolean) {
    val local = cardFile(ctx, group, id, fileId, back)
    local.copyTo(File(bucket, "$uid/group_$group/${local.name}"), true)
}

/** The main screen on a later launch, both databases seeded with four categories each. */
fun mainScreen(ctx: Context): org.robolectric.android.controller.ActivityController<MainViewActivity> {
    app.cardholder.task.CategoryInsertTask().execute(
        app.database.CardDatabaseHelper(ctx, AppConstants.workDbName, 5), app.database.CardDatabaseHelper(ctx, AppConstants.personalDbName, 5),
        arrayOf("W1", "W2", "W3", "W4"), arrayOf("P1", "P2", "P3", "P4")).get()
    ctx.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("launch_counter", 1).apply()
    val main = org.robolectric.Robolectric.buildActivity(MainViewActivity::class.java).setup()
    idle()
    return main
}

/** Blue where the image's left half is, as a card turned by 180 degrees shows it. */
fun leftIsBlue(file: File): Boolean {
    val b = android.graphics.BitmapFactory.decodeFile(file.path) ?: return false
    return Color.blue(b.getPixel(2, b.height / 2)) > 200
}

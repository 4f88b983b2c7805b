/*
 * Drives the cloud backup paths end to end on Robolectric. Signing in from the drawer restores
 * databases and preferences from the user's storage folder, the upload threads copy group
 * databases byte for byte, and the cleaning service removes empty back images. Storage is rooted
 * in a directory under filesDir, so every object is a plain file below it, and each test uses its
 * own uid. setUp seeds both default group databases before every test. tearDown clears the storage
 * root and signs out, so no account carries over into the next test.
 */
package app.backup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.UploadDbThread
import business.card.holder.andreyam.ru.firebase.CleaningService
import business.card.holder.andreyam.ru.preferences.CategoryUploadThread
import business.card.holder.andreyam.ru.preferences.DbUploadThread
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.materialdrawer.R as DR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Objects below this folder are named uid/group_N.db for databases and uid/group_0/... for
     * card images.
     */
    private val bucket = File(app.filesDir, "bucket")

    @Before
    fun setUp() {
        FirebaseStorage.localRoot = bucket
        seedGroups()
    }

    @After
    fun tearDown() {
        FirebaseStorage.localRoot = null
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Runs the main looper's due tasks three times over, so work queued during or after one pass
     * still runs before the assertions.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /** A Google ID token as a JWT whose claims give the uid and the name. */
    private fun idToken(uid: String) = "h." + Base64.encodeToString("{\"sub\":\"$uid\",\"name\":\"Test User\"}".toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"

    @Test
    fun signInRestoresTheCloudBackupIntoTheListsAndHeader() {
        // The cloud copies are built in separately named databases, so the local work and personal
        // databases keep their seeded contents until the restore replaces them.
        seedGroups("cloud0.db", "cloud1.db")
        addCard("cloud0.db", "Work from cloud", 3)
        addCard("cloud1.db", "Personal from cloud", 4)
        // The object names map group 0 to the work copy and group 1 to the personal copy, the same
        // numbering the assertions read back.
        File(bucket, "u1").mkdirs()
        app.getDatabasePath("cloud0.db").copyTo(File(bucket, "u1/group_0.db"))
        app.getDatabasePath("cloud1.db").copyTo(File(bucket, "u1/group_1.db"))
        // This is a preferences file in the shared-preferences XML format. Restoring it must turn
        // pref_dark_theme on, as the last checks confirm.
        File(bucket, "u1/default_preferences.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n" +
            "<map><boolean name=\"pref_dark_theme\" value=\"true\" /></map>\n")
        app.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 1).commit()
        // setup() runs create, start and resume, so the drawer exists before the clicks below.
        val activity = Robolectric.buildActivity(MainViewActivity::class.java).setup().get()
        idle()

        // the header's arrow shows the profile list; the user picks "Sign in with Google"
        activity.findViewById<View>(DR.id.material_drawer_account_header).performClick()
        // Measuring with 0 (UNSPECIFIED) and laying out at 1000×3000 makes the RecyclerView bind
        // its rows. Without this layout pass, childCount stays 0 and first() throws
        // NoSuchElementException.
        val list = activity.findViewById<RecyclerView>(DR.id.material_drawer_recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(DR.id.material_drawer_name)?.text.toString() == activity.getString(business.card.holder.andreyam.ru.R.string.sign_with_google) }
            .performClick()
        // Sign-in goes through startActivityForResult, so the shadow records the request that both
        // results below answer.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.action)

        // an account without an ID token: Firebase refuses it, and the progress dialog goes
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount",
            GoogleSignInAccount.zaa("{\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"x\"}")))
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(activity.getString(business.card.holder.andreyam.ru.R.string.auth_failed), ShadowToast.getTextOfLatestToast())

        // the sign-in activity returns the account as play-services-auth reads it back
        val account = GoogleSignInAccount.zaa("{\"id\":\"42\",\"tokenId\":\"${idToken("u1")}\",\"email\":\"t@example.com\"," +
            "\"displayName\":\"Test User\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"x\"}")
        // The same request is answered a second time. The token's subject u1 becomes the Firebase
        // uid, which is also the folder the restore reads from.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()

        // each buildDrawer wraps the screen in a new drawer: the outermost one is the current
        val drawer = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The slider is the drawer's last child, hence childCount − 1.
        val slider = drawer.getChildAt(drawer.childCount - 1)
        assertEquals("Test User", slider.findViewById<TextView>(DR.id.material_drawer_account_header_name).text.toString())
        assertEquals("u1", FirebaseAuth.getInstance().currentUser!!.uid)
        // Work holds only the cloud card, so the local database was replaced rather than merged.
        assertEquals(listOf("Work from cloud"), CardsDao(app, AppConstants.workDbName).allCards.map { it.name })
        // A null shelf would make the !! throw, so every shelf must be loaded by this point.
        assertEquals(listOf("Personal from cloud"), MainViewActivity.cardShelves.flatMap { it!! }.map { it.name })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_dark_theme", false))
        assertEquals(1, app.getSharedPreferences("app_preferences", 0).getInt("userBucketExist", 0))
    }

    @Test
    fun databaseUploadsReadTheFilesSqliteKeeps() {
        addCard(AppConstants.workDbName, "Alice", 1)
        addCard(AppConstants.personalDbName, "Bob", 2)
        app.getSharedPreferences("app_preferences", 0).edit().putInt("launch_counter", 1).commit()
        Robolectric.buildActivity(MainViewActivity::class.java).setup()
        // The credential's first argument u2 becomes the uid, and the uploads write into that
        // folder.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("u2", null))
        // Both lambdas compare whole files as byte lists, so any difference in the copied database
        // fails the assertion.
        val local = { db: String -> app.getDatabasePath(db).readBytes().toList() }
        val cloud = { group: Int -> File(bucket, "u2/group_$group.db").readBytes().toList() }
        // group rename (MV), category editor, tags editor
        for ((thread, group) in listOf(UploadDbThread(1) to 1, CategoryUploadThread(AppConstants.workDbName) to 0,
                DbUploadThread(AppConstants.personalDbName) to 1)) {
            // Clearing the folder first ensures that the compared file was written by this
            // iteration's thread and not by an earlier one.
            File(bucket, "u2").deleteRecursively()
            // run() rather than start() executes the upload on the test thread, so it has finished
            // before the comparison.
            thread.run()
            // Group 0 is checked against the work database and group 1 against personal.
            // UploadDbThread(1) and DbUploadThread(personal) both land in group_1.db.
            assertEquals(local(if (group == 0) AppConstants.workDbName else AppConstants.personalDbName), cloud(group))
        }
    }

    @Test
    fun cleaningDeletesOnlyEmptyBackImages() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("u3", null))
        // addCard returns the row _id, which names each image cid_<id>_fid_<fileId>_back.jpg in
        // group 0's folder. File ids 5 and 6 keep the two names apart.
        val empty = File(bucket, "u3/group_0/cid_${addCard(AppConstants.workDbName, "Empty back", 5)}_fid_5_back.jpg")
        val full = File(bucket, "u3/group_0/cid_${addCard(AppConstants.workDbName, "Real back", 6)}_fid_6_back.jpg")
        // Both files share one parent, which must exist before either write.
        empty.parentFile!!.mkdirs()
        // Zero bytes marks this back as empty, while the ten-byte file must survive the cleaning.
        empty.writeBytes(ByteArray(0))
        full.writeBytes(ByteArray(10))
        // startCommand(0, 1) passes flags 0 and start id 1. The test then polls the preference
        // that marks the cleaning complete.
        Robolectric.buildService(CleaningService::class.java).create().startCommand(0, 1)
        val prefs = app.getSharedPreferences("app_preferences", 0)
        // Polls for up to 20 seconds, idling the looper each round so callbacks posted there can
        // run. If the flag never appears, the assertion below fails instead of the test hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!prefs.getBoolean("cleaning complete", false) && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(50)
        }
        // A final pass runs anything posted just as the flag was written.
        idle()
        assertTrue(prefs.getBoolean("cleaning complete", false))
        assertFalse(empty.exists())
        assertTrue(full.exists())
    }
}

/*
 * Restores a signed-in user's card databases and default preferences from Firebase Storage after
 * Google sign-in, and builds the drawer account headers shown before and after sign-in. The init
 * block sets up the Google sign-in client and the FirebaseAuth instance whose current user id
 * starts every storage path. firebaseAuthWithGoogle shows a progress dialog, exchanges the Google
 * ID token for a Firebase credential and on success calls syncUserBucket, which probes the cloud
 * for group_0.db and group_1.db and hands off to downloadDbs or downloadBothDbs. The
 * progressDialog field is shared across these steps: setProgressMessage changes its text and each
 * download path dismisses it when it ends.
 */
package app.backup

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import app.cardholder.util.AppConstants
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem
import java.io.File

/**
 * Implements the GoogleApiClient callbacks so that it can be passed to enableAutoManage in init;
 * the callback bodies do nothing.
 */
class CloudBackupManager(private val mActivity: MainViewActivity) : GoogleApiClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks {
    private val signInOptions: GoogleSignInOptions
    /**
     * Readable from outside but assigned only in init, where enableAutoManage ties the client's
     * connection to mActivity's lifecycle.
     */
    var googleApiClient: GoogleApiClient
        private set
    /**
     * Shared by the sign-in, sync and download callbacks; null until the first sign-in or sync,
     * and set back to null by syncUserBucket once it has been closed.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Declared nullable but assigned in init, so firebaseAuthWithGoogle can use it with !!.
     */
    private var auth: FirebaseAuth?

    fun getIconResId(): Int {
        // actGroupId 0 picks the work drawable and any other value picks the person drawable; both
        // header builders use it as the header background.
        return if (mActivity.actGroupId == 0) R.drawable.ic_work_white_24dp else R.drawable.ic_person_white_24dp
    }

    /**
     * Header for a signed-in user: the profile shows the Firebase user's display name, uid in the
     * email slot and photo, each null when no user is signed in. The extra item with identifier
     * idSecond is the sync entry, and its clicks reach mActivity.profileChangedListener().
     */
    fun createAccountHeader(): AccountHeader {
        val syncItem = ProfileSettingDrawerItem()
            .withName(mActivity.getString(R.string.synchronizing))
            .withIcon(IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_cloud_download).apply {
                colorRes(R.color.accent_material_dark)
            })
            .withIdentifier(mActivity.idSecond)
        return AccountHeaderBuilder()
            .withActivity(mActivity)
            .withHeaderBackground(getIconResId())
            .addProfiles(
                ProfileDrawerItem()
                    .withName(auth?.currentUser?.displayName as CharSequence?)
                    .withEmail(auth?.currentUser?.uid)
                    .withIcon(auth?.currentUser?.photoUrl),
                syncItem)
            .withOnAccountHeaderListener(mActivity.profileChangedListener())
            .withCompactStyle(true)
            .build()
    }

    /**
     * The dialog is created and shown before the credential exchange so that it covers both
     * sign-in and the sync that follows; this method dismisses it only on failure.
     */
    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        progressDialog = createProgressDialog()
        setProgressMessage(mActivity.getString(R.string.account_logging) + "..")
        progressDialog?.show()
        val credential: AuthCredential = GoogleAuthProvider.getCredential(acct?.idToken, null)
        // Passing mActivity scopes the listener to the activity, so it is removed if the activity
        // stops before the task completes.
        auth!!.signInWithCredential(credential).addOnCompleteListener(mActivity, OnCompleteListener<AuthResult> { task ->
            if (task.isSuccessful) {
                mActivity.onSignedIn()
                // The dialog stays open on success; syncUserBucket reuses it and the download
                // paths close it.
                syncUserBucket()
            } else {
                progressDialog?.dismiss()
                Toast.makeText(mActivity, mActivity.getString(R.string.auth_failed),
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Picks what to restore from which of <uid>/group_0.db and <uid>/group_1.db exist, tested by
     * metadata requests: both leads to downloadBothDbs, only group_0 to downloadDbs(0), only
     * group_1 to downloadDbs(1), and neither just closes the dialog. sharedPref gets
     * userBucketExist 1 when either file exists and 0 when neither does.
     */
    fun syncUserBucket() {
        // Reuses the dialog already opened by firebaseAuthWithGoogle, so one dialog spans sign-in
        // and sync.
        // A dialog closed by an earlier sign-in or sync is replaced.
        if (progressDialog?.isShowing == false) progressDialog = null
        if (progressDialog != null) {
            if (progressDialog!!.isShowing)
                setProgressMessage(mActivity.getString(R.string.synchronizing) + "..")
        } else {
            progressDialog = createProgressDialog()
            setProgressMessage(mActivity.getString(R.string.synchronizing) + "..")
            progressDialog?.show()
        }
        // The settings download starts without waiting, and its result does not affect the
        // database checks below.
        restoreSettings()
        var userBucketExist = 0
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.currentUser?.uid
        var groupId = 0
        // Example: uid abc gives abc/group_0.db, and later abc/group_1.db for the second check.
        var childName = userId + "/group_" + groupId + ".db"
        var cloudFileRef: StorageReference = storageRef.child(childName)
        // A metadata request fails whenever it cannot read the object; both failure branches treat
        // any failure as the file being absent, whatever the exception.
        cloudFileRef.metadata.addOnSuccessListener(OnSuccessListener<StorageMetadata> {
            // group_0 exists in the cloud; restore both groups if group_1 exists too
            userBucketExist = 1
            mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
            // groupId, childName and cloudFileRef are vars captured by the listeners and reused
            // for the second check.
            groupId = 1
            childName = userId + "/group_" + groupId + ".db"
            cloudFileRef = storageRef.child(childName)
            cloudFileRef.metadata.addOnSuccessListener(OnSuccessListener<StorageMetadata> {
                downloadBothDbs()
            }).addOnFailureListener(OnFailureListener {
                downloadDbs(0)
            })
        }).addOnFailureListener(OnFailureListener { exception ->
            Log.i("MyLog", "getUserBucketStatus : exception.message  - " + exception.message)
            // no group_0 in the cloud; check group_1 alone
            groupId = 1
            childName = userId + "/group_" + groupId + ".db"
            cloudFileRef = storageRef.child(childName)
            cloudFileRef.metadata.addOnSuccessListener(OnSuccessListener<StorageMetadata> {
                userBucketExist = 1
                mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
                downloadDbs(1)
            }).addOnFailureListener(OnFailureListener { groupException ->
                Log.i("MyLog", "getUserBucketStatus : exception.message  - " + groupException.message)
                // With neither file present there is nothing to download, so onDataRestored is not
                // called and only the dialog is closed.
                userBucketExist = 0
                mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
                progressDialog?.dismiss()
            })
        })
    }

    /**
     * Downloads <uid>/default_preferences.xml straight over the app's default shared preferences
     * file. A failure is only logged, so the local settings stay as they are.
     */
    fun restoreSettings() {
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.currentUser?.uid
        val cloudFileRef: StorageReference = storageRef.child(userId + "/default_preferences.xml")

        // For package a.b this gives <dataDir>/shared_prefs/a.b_preferences.xml, the file behind
        // the a.b_preferences name that the success listener opens again.
        val prefsFilePath = mActivity.applicationInfo.dataDir + "/shared_prefs/" + mActivity.baseContext.packageName + "_preferences.xml"
        val localFile = File(prefsFilePath)

        val fileTask: FileDownloadTask = cloudFileRef.getFile(localFile)
        fileTask.addOnSuccessListener {
            Log.i("MyLog", "restoreSettings: success")
            // The loaded preferences read the new file again, so later writes keep its values.
            mActivity.getSharedPreferences(mActivity.packageName + "_preferences", Context.MODE_MULTI_PROCESS)
        }
        fileTask.addOnFailureListener { exception ->
            Log.i("MyLog", "restoreSettings : fail - exception.message  - " + exception.message)
        }
    }

    /**
     * Header shown before sign-in: fixed name and email text with an outline account icon, plus a
     * Google sign-in item whose identifier idFirst reaches profileChangedListener on click.
     */
    fun createSignInHeader(): AccountHeader {
        val signInItem = ProfileSettingDrawerItem()
            .withName(mActivity.getString(R.string.sign_with_google))
            .withIcon(IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_google).apply {
                colorRes(R.color.accent_material_dark)
            })
            .withIdentifier(mActivity.idFirst)
            .withIconTinted(true)
            .withIconColor(ContextCompat.getColor(mActivity, R.color.accent_material_dark))
        return AccountHeaderBuilder()
            .withActivity(mActivity)
            .withHeaderBackground(getIconResId())
            .addProfiles(
                ProfileDrawerItem()
                    .withName("Username" as CharSequence)
                    .withEmail("user-email@gmail.com")
                    .withIcon(IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_account_outline).apply {
                        colorRes(R.color.rt_emphasised_text_color)
                        paddingDp(16)
                        iconOffsetYDp(-1)
                    }),
                signInItem)
            .withOnAccountHeaderListener(mActivity.profileChangedListener())
            .withCompactStyle(true)
            .build()
    }

    fun getAuth(): FirebaseAuth? {
        return auth
    }

    /**
     * Builds the dialog with the custom progress layout and blocks cancelling by back or outside
     * touch, so it stays up until code dismisses it; the caller shows it.
     */
    fun createProgressDialog(): MaterialDialog {
        val dialog = MaterialDialog(mActivity)
        dialog.title(R.string.app_name, null)
        dialog.customView(R.layout.progress_dialog_layout, null, false, false, false)
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        return dialog
    }

    /**
     * Does nothing when no dialog exists or its custom view has no progress_dialog_message view;
     * it also updates a dialog that is not showing.
     */
    fun setProgressMessage(message: String?) {
        if (progressDialog != null) {
            val v = progressDialog!!.getCustomView()
            if (v != null) {
                val tv = v.findViewById<TextView>(R.id.progress_dialog_message)
                tv?.text = message
            }
        }
    }

    /**
     * groupId 0 maps to workDbName and any other value to personalDbName, while the cloud path
     * uses the number as it is; e.g. 1 downloads <uid>/group_1.db over the personal database.
     * Success closes the dialog and calls onDataRestored, and failure closes it and shows the
     * error dialog.
     */
    fun downloadDbs(groupId: Int) {
        val message = mActivity.getString(R.string.download_data_msg)
        setProgressMessage(message)

        val groupName = if (groupId == 0) AppConstants.workDbName else AppConstants.personalDbName
        //create a storage reference
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.currentUser?.uid
        val cloudFileRef: StorageReference = storageRef.child(userId + "/group_" + groupId + ".db")

        // getFile writes directly to the app's database path, replacing the local database of that
        // name.
        val localFile = mActivity.getDatabasePath(groupName)
        val fileTask: FileDownloadTask = cloudFileRef.getFile(localFile)
        fileTask.addOnSuccessListener {
            progressDialog?.dismiss()
            mActivity.onDataRestored()
        }
        fileTask.addOnFailureListener { exception ->
            Log.i("MyLog", "downloadDBs : exception.message  - " + exception.message)
            progressDialog?.dismiss()
            createErrorDialog().show()
        }
    }

    /**
     * Downloads both groups in parallel; the array index is both the cloud group number and the
     * position of the local name, so group_0 goes to workDbName and group_1 to personalDbName.
     */
    fun downloadBothDbs() {
        val message = mActivity.getString(R.string.download_data_msg)
        setProgressMessage(message)
        // Both success listeners share count; Firebase task listeners without an executor run on
        // the main thread, so the listener that sees 2 runs only after both files are written.
        var count = 0
        val dbNames = arrayOf(AppConstants.workDbName, AppConstants.personalDbName)
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.currentUser?.uid

        for (i in dbNames.indices) {
            val cloudFileRef: StorageReference = storageRef.child(userId + "/group_" + i + ".db")
            val localFile = mActivity.getDatabasePath(dbNames[i])

            val fileTask: FileDownloadTask = cloudFileRef.getFile(localFile)
            fileTask.addOnSuccessListener {
                count++
                if (count == 2) {
                    progressDialog?.dismiss()
                    mActivity.onDataRestored()
                }
            }
            fileTask.addOnFailureListener { exception ->
                Log.i("MyLog", "downloadBothDBs : exception.message  - " + exception.message)
                // Only the first failure finds the dialog showing and opens the error dialog; the
                // dismiss after it makes the other listener skip. After any failure count cannot
                // reach 2, so onDataRestored is not called.
                if (progressDialog?.isShowing == true)
                    createErrorDialog().show()
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Non-cancelable error dialog; its OK button has no listener and only closes it.
     */
    fun createErrorDialog(): MaterialDialog {
        val dialog = MaterialDialog(mActivity)
        dialog.message(R.string.network_error, null, null)
        dialog.positiveButton(R.string.ok, null, null)
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        return dialog
    }

    // from google auth
    override fun onConnected(connectionHint: Bundle?) {}
    /**
     * Suspension and connection failure are ignored, so no UI reacts to them.
     */
    override fun onConnectionSuspended(cause: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * Constructor
     */
    init {
        // requestIdToken makes Google sign-in return the ID token that firebaseAuthWithGoogle
        // turns into a Firebase credential; requestEmail adds the account's email to the request.
        signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(AppConstants.googleClientId)
            .requestEmail()
            .build()
        googleApiClient = GoogleApiClient.Builder(mActivity)
            .enableAutoManage(mActivity, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
            .build()
        // getInstance returns the shared default FirebaseAuth, so currentUser reflects a sign-in
        // made anywhere in the app.
        auth = FirebaseAuth.getInstance()
    }
}

/*
 * Signs the user into Firebase with a Google ID token. It then checks the user's storage folder
 * for group_0.db and group_1.db and downloads whichever exist over the local work and personal
 * database files. One progress dialog is created at sign-in and reused: each step rewrites its
 * message, and the flow ends by dismissing it and then calling activity.fabClick(null), showing a
 * toast (sign-in failure) or showing a blocking exit dialog. Whether any remote database was found
 * is saved as "userBucketExist" in the activity's shared preferences. The GoogleApiClient is
 * auto-managed by the activity, and its connection callbacks are empty.
 */
package app.backup

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.AddCardActivity
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference

class DbSyncPresenter(private val activity: AddCardActivity) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    val googleApiClient: GoogleApiClient
    private val signInOptions: GoogleSignInOptions
    val auth: FirebaseAuth?
    private var progressDialog: MaterialDialog? = null

    init {
        // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
        // credential.
        val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AppConstants.googleClientId)
                .requestEmail()

        signInOptions = gsoBuilder.build()

        val googleApiClientBuilder = GoogleApiClient.Builder(this.activity)
        // Auto-management ties connecting and disconnecting to the activity's lifecycle and
        // reports unresolved connection failures to this object's onConnectionFailed.
        googleApiClientBuilder.enableAutoManage(this.activity, this)
        googleApiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
        googleApiClient = googleApiClientBuilder.build()

        auth = FirebaseAuth.getInstance()
    }

    //-------------------------------FIREBASE

    fun firebaseAuthWithGoogle(acc: GoogleSignInAccount?) {
        // A new dialog is built on every call and must be assigned before setProgressMessage,
        // which does nothing while progressDialog is null.
        progressDialog = createSignInProgressDialog()
        setProgressMessage(activity.getString(R.string.progress_sign_in) + "..")
        progressDialog?.show()

        // If acc is null, a null token is passed on.
        val credential = GoogleAuthProvider.getCredential(acc?.idToken, null)

        auth!!
                .signInWithCredential(credential)
                .addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        // On success the dialog stays open, and fetchUserBucket takes over its
                        // message and its dismissal.
                        fetchUserBucket()
                        activity.isUserSigned = true
                    } else Toast.makeText(activity, activity.getString(R.string.message_sign_in_error), Toast.LENGTH_SHORT).show()
                    // A failed sign-in closes the progress dialog as well.
                    if (!task.isSuccessful) progressDialog?.dismiss()
                }
    }

    // Checks which group databases exist in the user's storage folder and downloads them
    private fun fetchUserBucket() {
        setProgressMessage(activity.getString(R.string.alert_progress_dialog) + "..")
        val fireBaseStorage = FirebaseStorage.getInstance()
        val storageRef = fireBaseStorage.reference
        val userId = auth?.currentUser?.uid
        val bucketCheck = BucketCheck(userId, storageRef)
        // The first probe is index 0 (for uid "u1", "u1/group_0.db"). If it exists, group_1 is
        // probed: both found means downloadBothDbs, only group_0 means downloadDb(0). If group_0
        // is missing, BucketCheck.onFailure probes group_1 instead.
        bucketCheck.groupPath = userId + "/group_" + bucketCheck.groupIndex + ".db"
        bucketCheck.groupRef = storageRef.child(bucketCheck.groupPath)
        bucketCheck.groupRef.getMetadata()
                .addOnSuccessListener {
                    // At least one remote database exists, so the flag is stored as 1 before the
                    // second probe.
                    bucketCheck.bucketExist = 1
                    activity.sharedPref.edit()
                            .putInt("userBucketExist", bucketCheck.bucketExist)
                            .apply()
                    bucketCheck.groupIndex = 1
                    bucketCheck.groupPath = userId + "/group_" + bucketCheck.groupIndex + ".db"
                    bucketCheck.groupRef = storageRef.child(bucketCheck.groupPath)
                    bucketCheck.groupRef.getMetadata()
                            .addOnSuccessListener {
                                downloadBothDbs()
                            }
                            .addOnFailureListener { downloadDb(0) }
                }
                .addOnFailureListener(bucketCheck)
    }

    /**
     * Holds the probe state (index, path, reference, flag) shared by the nested listeners. Its
     * onFailure handles the case where group_0.db is missing.
     */
    internal inner class BucketCheck(private val userId: String?, storageRef: StorageReference) : OnFailureListener {
        var groupIndex = 0
        var groupPath = ""
        var bucketExist = 0
        lateinit var groupRef: StorageReference
        private val storageRef: StorageReference

        init {
            this@BucketCheck.storageRef = storageRef
        }


        override fun onFailure(e: Exception) {
            Log.i("MyLog", "getUserBucketStatus : exception.message  - " + e.message)
            groupIndex = 1
            groupPath = userId + "/group_" + groupIndex + ".db"
            groupRef = storageRef.child(groupPath)

            // Probes group_1.db.
            groupRef.getMetadata()
                    .addOnSuccessListener(OnBucketSuccess())
                    .addOnFailureListener(OnBucketFailure())
        }

        /**
         * Only group_1 exists: stores the flag as 1 and downloads just the personal database.
         */
        internal inner class OnBucketSuccess : OnSuccessListener<StorageMetadata> {
            override fun onSuccess(storageMetadata: StorageMetadata) {
                bucketExist = 1
                activity.sharedPref.edit()
                        .putInt("userBucketExist", bucketExist)
                        .apply()
                downloadDb(1)

            }
        }

        /**
         * Neither database exists: stores the flag as 0, closes the progress dialog and continues
         * with fabClick without downloading anything.
         */
        internal inner class OnBucketFailure : OnFailureListener {
            override fun onFailure(e: Exception) {
                Log.i("MyLog", "getUserBucketStatus : exception.message  - " + e.message)
                bucketExist = 0
                activity.sharedPref.edit()
                        .putInt("userBucketExist", bucketExist)
                        .apply()
                progressDialog?.dismiss()
                activity.fabClick(null)
            }
        }
    }

    private fun downloadDb(dbGroupIndex: Int) {
        setProgressMessage(activity.getString(R.string.download_data_msg))
        // Index 0 maps to the work database, and any other index to the personal one. The remote
        // name is always group_<index>.db.
        val groupDbName = if (dbGroupIndex == 0) AppConstants.workDbName else AppConstants.personalDbName
        val fireBaseStorage = FirebaseStorage.getInstance()
        val storageRef = fireBaseStorage.reference
        val userId = auth?.currentUser?.uid
        val groupDbRef = storageRef.child(userId + "/group_" + dbGroupIndex + ".db")
        // Overwrites the local database file groupDbName.
        val task = groupDbRef.getFile(activity.getDatabasePath(groupDbName))
        // The single download finishing ends the flow the same way an empty bucket does.
        task.addOnSuccessListener {
            progressDialog?.dismiss()
            activity.fabClick(null)

        }
        task.addOnFailureListener { e ->
            Log.i("MyLog", "downloadDBs : exception.message  - " + e.message)
            progressDialog?.dismiss()
            // Any download failure is reported as a lost connection. The exit dialog's OK finishes
            // the activity.
            createExitDialog().show()
        }
    }

    private fun downloadBothDbs() {
        setProgressMessage(activity.getString(R.string.download_data_msg))
        // This counter is shared by both success listeners. The flow continues only once both
        // files have arrived (count 2), so a single success leaves the dialog open.
        var downloadedDbCount = 0
        val groupDbNames = arrayOf(AppConstants.workDbName, AppConstants.personalDbName)
        val fireBaseStorage = FirebaseStorage.getInstance()
        val storageRef = fireBaseStorage.reference
        val userId = auth?.currentUser?.uid
        // Loop index 0 pairs group_0.db with the work database and index 1 pairs group_1.db with
        // the personal database.
        for (index in groupDbNames.indices) {
            val groupDbRef = storageRef.child(userId + "/group_" + index + ".db")
            val task = groupDbRef.getFile(activity.getDatabasePath(groupDbNames[index]))
            task.addOnSuccessListener {
                downloadedDbCount++
                if (downloadedDbCount == 2) {
                    progressDialog?.dismiss()
                    activity.fabClick(null)
                }
            }
            task.addOnFailureListener { e ->
                Log.i("MyLog", "downloadBothDBs : exception.message  - " + e.message)
                // Only the first failure finds the dialog showing and opens the exit dialog,
                // because it is dismissed right after. If both downloads fail, the second failure
                // shows nothing.
                if (progressDialog?.isShowing == true)
                    createExitDialog().show()
                progressDialog?.dismiss()
            }

        }
    }


    //--------------------------UTILS
    private fun setProgressMessage(message: String) {
        // Does nothing before createSignInProgressDialog has run. The message view comes from the
        // custom progress_dialog layout.
        progressDialog?.let {
            val progressView = it.getCustomView()
            val progressMessage = progressView?.findViewById<TextView>(R.id.progress_dialog_message)
            progressMessage?.text = message
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed by touching outside, so pressing OK, which
     * finishes the activity, is the only way out.
     */
    private fun createExitDialog(): MaterialDialog {
        val builder = MaterialDialog(activity)
        builder.message(R.string.no_internet_connection)
        builder.positiveButton(R.string.ok) {
            activity.finish()
        }
        builder.cancelable(false)
        builder.cancelOnTouchOutside(false)
        return builder
    }

    /**
     * The dialog is non-cancelable, so the code must dismiss it on every ending path or it stays
     * on screen.
     */
    private fun createSignInProgressDialog(): MaterialDialog {
        val builder = MaterialDialog(activity)
        builder.title(R.string.receiving_bucket)
        builder.customView(R.layout.progress_dialog, scrollable = false)
        builder.cancelable(false)
        builder.cancelOnTouchOutside(false)
        return builder
    }

    /**
     * These callbacks are left empty, and sign-in progress is driven only through
     * firebaseAuthWithGoogle.
     */
    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }


}

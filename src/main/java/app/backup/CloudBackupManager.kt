package app.backup

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import app.cardholder.util.AppConstants
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import d.g.b.s.f0
import d.h.d.j.k
import java.io.File

class CloudBackupManager(private val mActivity: MainViewActivity) : d.g.a.a.c.h.f_2.c_2,
    d.g.a.a.c.h.f_2.b_2 {
    private val signInOptions: GoogleSignInOptions
    var googleApiClient: d.g.a.a.c.h.f_2
        private set
    private var progressDialog: d.a.a.d_2? = null
    private var auth: FirebaseAuth?

    fun getIconResId(): Int {
        // Group 0 gets the work icon. Every other group gets the person icon.
        return if (mActivity.actGroupId == 0) R.drawable.ic_work_white_24dp else R.drawable.ic_person_white_24dp
    }

    fun createAccountHeader(): d.h.d.a_2 {
        val syncItem = d.h.d.j.l()
            .a(mActivity.getString(R.string.synchronizing))
            .a(d.h.c.b_2(mActivity, CommunityMaterial.b_2.cmd_cloud_download).apply {
                g(R.color.accent_material_dark)
            })
            .a(mActivity.getSyncClickListener())
        return AccountHeaderBuilder()
            .a(mActivity)
            .c(getIconResId())
            .a(
                k()
                    .a(auth?.a()?.t() as CharSequence?)
                    .a(auth?.a()?.u())
                    .a(auth?.a()?.v()),
                syncItem)
            .a(mActivity.getAccountHeaderListener())
            .a(true)
            .build()
    }

    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        progressDialog = createProgressDialog()
        setProgressMessage(mActivity.getString(R.string.account_logging) + "..")
        progressDialog?.show()
        // A null account passes a null ID token to the credential.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(acct?.idToken, null)
        auth!!.a(credential).a(mActivity, d.g.a.a.j.e_2<AuthResult> { task ->
            if (task.e()) {
                mActivity.onSignedIn()
                // The sync runs only after Firebase sign-in succeeds. On failure, only a toast is
                // shown.
                syncUserBucket()
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.auth_failed),
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun syncUserBucket() {
        // Reuses the dialog already opened by firebaseAuthWithGoogle, so one dialog spans sign-in
        // and sync.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing)
                setProgressMessage(mActivity.getString(R.string.synchronizing) + "..")
        } else {
            progressDialog = createProgressDialog()
            setProgressMessage(mActivity.getString(R.string.synchronizing) + "..")
            progressDialog?.show()
        }
        // Settings are fetched without waiting for the result, so their download runs alongside
        // the database checks below.
        restoreSettings()
        var userBucketExist = 0
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.a()?.u()
        var groupId = 0
        // Storage paths follow "<userId>/group_<groupId>.db". For example, user "abc" and group 1
        // give "abc/group_1.db". A null id becomes the text "null" in the path.
        var childName = userId + "/group_" + groupId + ".db"
        var riversRef: StorageReference = storageRef.child(childName)
        // The outcome depends on which of the two group files exist: both are downloaded together,
        // group_0 alone goes to downloadDbs(0), group_1 alone goes to downloadDbs(1), and with
        // neither present the dialog is closed with nothing downloaded. "userBucketExist" is saved
        // as 1 once any group file is found, and as 0 only when neither is.
        riversRef.l().a(d.g.a.a.j.g_2<d.g.b.s.m> {
            // group_0 exists in the cloud; restore both groups if group_1 exists too
            userBucketExist = 1
            mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
            groupId = 1
            childName = userId + "/group_" + groupId + ".db"
            riversRef = storageRef.child(childName)
            riversRef.l().a(d.g.a.a.j.g_2<d.g.b.s.m> {
                downloadBothDbs()
            }).a(d.g.a.a.j.f_2 {
                downloadDbs(0)
            })
        }).a(d.g.a.a.j.f_2 { exception ->
            Log.i("MyLog", "getUserBucketStatus : exception.message  - " + exception.message)
            // no group_0 in the cloud; check group_1 alone
            groupId = 1
            childName = userId + "/group_" + groupId + ".db"
            riversRef = storageRef.child(childName)
            riversRef.l().a(d.g.a.a.j.g_2<d.g.b.s.m> {
                userBucketExist = 1
                mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
                downloadDbs(1)
            }).a(d.g.a.a.j.f_2 { groupException ->
                Log.i("MyLog", "getUserBucketStatus : exception.message  - " + groupException.message)
                userBucketExist = 0
                mActivity.sharedPref.edit().putInt("userBucketExist", userBucketExist).apply()
                progressDialog?.dismiss()
            })
        })
    }

    fun restoreSettings() {
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.a()?.u()
        val riversRef: StorageReference = storageRef.child(userId + "/default_preferences.xml")

        // This is the app's default shared preferences file, "<package>_preferences.xml". The
        // download overwrites it with the copy stored in the cloud.
        val xml_file = "data/data/" + mActivity.baseContext.packageName + "/shared_prefs/" + mActivity.baseContext.packageName + "_preferences.xml"
        val localFile = File(xml_file)

        val fileTask: f0 = riversRef.a(localFile)
        fileTask.a_6 {
            Log.i("MyLog", "restoreSettings: success")
        }
        fileTask.a_8 { exception ->
            Log.i("MyLog", "restoreSettings : fail - exception.message  - " + exception.message)
        }
    }

    fun createSignInHeader(): d.h.d.a_2 {
        val signInItem = d.h.d.j.l()
            .a(mActivity.getString(R.string.sign_with_google))
            .a(d.h.c.b_2(mActivity, CommunityMaterial.b_2.cmd_google).apply {
                g(R.color.accent_material_dark)
            })
            .a(mActivity.getSignInClickListener())
            .c(true)
            .a(b.h.b.a_2.a(mActivity, R.color.accent_material_dark))
        return AccountHeaderBuilder()
            .a(mActivity)
            .c(getIconResId())
            .a(
                k()
                    .a("Username" as CharSequence)
                    .a("user-email@gmail.com")
                    .a(d.h.c.b_2(mActivity, CommunityMaterial.b_2.cmd_account_outline).apply {
                        g(R.color.rt_emphasised_text_color)
                        n(16)
                        l(-1)
                    }),
                signInItem)
            .a(mActivity.getAccountHeaderListener())
            .a(true)
            .build()
    }

    fun getAuth(): FirebaseAuth? {
        return auth
    }

    fun createProgressDialog(): d.a.a.d_2 {
        val dialog = d.a.a.d_2(mActivity)
        dialog.a(R.string.app_name, null)
        d.a.a.k.a_2.a(dialog, R.layout.progress_dialog_layout, null, false, false, false)
        dialog.b(false)
        dialog.a(false)
        return dialog
    }

    fun setProgressMessage(message: String?) {
        // Does nothing when there is no dialog, no custom view, or no message TextView.
        if (progressDialog != null) {
            val v = d.a.a.k.a_2.a(progressDialog!!)
            if (v != null) {
                val tv = v.findViewById<TextView>(R.id.progress_dialog_message)
                tv?.text = message
            }
        }
    }

    fun downloadDbs(groupId: Int) {
        val message = mActivity.getString(R.string.download_data_msg)
        setProgressMessage(message)

        // Group 0 maps to the work database. Any other id maps to the personal one.
        val groupName = if ((groupId == 0)) AppConstants.workDbName else AppConstants.personalDbName
        //create a storage reference
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.a()?.u()
        val riversRef: StorageReference = storageRef.child(userId + "/group_" + groupId + ".db")

        val localFile = File(AppConstants.databaseDirPath + groupName)
        val fileTask: f0 = riversRef.a(localFile)
        // The restore is reported only after the file has been written locally.
        fileTask.a_6 {
            progressDialog?.dismiss()
            mActivity.onDataRestored()
        }
        fileTask.a_8 { exception ->
            Log.i("MyLog", "downloadDBs : exception.message  - " + exception.message)
            progressDialog?.dismiss()
            createErrorDialog().show()
        }
    }

    fun downloadBothDbs() {
        val message = mActivity.getString(R.string.download_data_msg)
        setProgressMessage(message)
        var count = 0
        val dbNames = arrayOf(AppConstants.workDbName, AppConstants.personalDbName)
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        val userId = auth?.a()?.u()

        // Index i is both the cloud group number and the position in dbNames. This matches
        // downloadDbs, where 0 maps to workDbName and 1 to personalDbName.
        for (i in dbNames.indices) {
            val riversRef: StorageReference = storageRef.child(userId + "/group_" + i + ".db")
            val localFile = File(AppConstants.databaseDirPath + dbNames[i])

            val fileTask: f0 = riversRef.a(localFile)
            fileTask.a_6 {
                // The dialog closes and onDataRestored runs only after both downloads have
                // succeeded, that is, when count reaches 2.
                count++
                if (count == 2) {
                    progressDialog?.dismiss()
                    mActivity.onDataRestored()
                }
            }
            // If either download fails, the dialog is dismissed and the error dialog is shown.
            fileTask.a_8 { exception ->
                Log.i("MyLog", "downloadBothDBs : exception.message  - " + exception.message)
                progressDialog?.dismiss()
                createErrorDialog().show()
            }
        }
    }

    fun createErrorDialog(): d.a.a.d_2 {
        val dialog = d.a.a.d_2(mActivity)
        dialog.a(R.string.network_error, null, null)
        dialog.c(R.string.ok, null, null)
        dialog.b(false)
        dialog.a(false)
        return dialog
    }

    // from google auth
    override fun onConnected(connectionHint: Bundle?) {}
    /**
     * Required by the implemented interfaces. Connection events are ignored.
     */
    override fun onConnectionSuspended(cause: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * Constructor
     */
    init {
        // signInOptions must be built before the client, which takes them as an argument.
        signInOptions = GoogleSignInOptions.a_2(GoogleSignInOptions.q)
            .a(AppConstants.googleClientId)
            .b()
            .a()
        googleApiClient = d.g.a.a.c.h.f_2.a_2(mActivity)
            .a(mActivity, this)
            .a(d.g.a.a.a.a.a_2.e, signInOptions)
            .a()
        // auth is assigned here and used by every header and storage method.
        auth = FirebaseAuth.getInstance()
    }
}

/*
 * Base class for activities that keep a group id in a private preferences file and derive from it
 * the database name, the app bar colors and the storage paths. The file is bound in onCreate, so
 * every derived property may be read only after onCreate has run; earlier access fails on the
 * uninitialized sharedPref. The JvmName annotations rename the generated getters so that the
 * explicit getX functions below can exist without a JVM signature clash.
 */
package app.imageutil

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.R
import java.io.File

abstract class BaseActivity: AppCompatActivity() {

    @get:JvmName("actGroupIdValue")
    var actGroupId: Int
        get() = sharedPref.getInt(AppConstants.groupIdKey,1)
        set(groupId) = sharedPref.edit().putInt(AppConstants.groupIdKey,groupId).apply()

    @get:JvmName("actDbNameValue")
    val actDbName: String
        get() = if (actGroupId==0) AppConstants.workDbName
        else AppConstants.personalDbName

    @get:JvmName("appBarColorValue")
    val appBarColor: Int
        get() = if (actGroupId==0) ContextCompat.getColor(this, R.color.colorPrimary)
        else ContextCompat.getColor(this, R.color.colorPrimaryPersonal)

    val appBarColorDark: Int
        get() = if (actGroupId==0) ContextCompat.getColor(this, R.color.colorPrimaryDark)
        else ContextCompat.getColor(this, R.color.colorPrimaryDarkPersonal)

    @get:JvmName("extDirFilesPathValue")
    val extDirFilesPath : String?
        get() {
            val path: String?
            try {
                // Null when external storage is unavailable; callers get null here rather than a
                // fallback.
                path = getExternalFilesDir(null)?.path
            } catch (e : NullPointerException) {
                e.printStackTrace()
                return null
            }
            return path
        }

    @get:JvmName("tempFilePathValue")
    val tempFilePath: File
        get() = File(tempFileRootPath, "temp")

    val tempFileRootPath: String
        get() {
            try {
                // Falls back to internal storage, so the temp root is never null, unlike
                // extDirFilesPath.
                return getExternalFilesDir(null)?.path ?: filesDir.path
            } catch (e : NullPointerException) {
                e.printStackTrace()
                return filesDir.path
            }
        }

    @get:JvmName("tempFileValue")
    val tempFile: File get() = File.createTempFile("temp_photo_", ".jpg", tempFilePath)

    @get:JvmName("tempFileBackValue")
    val tempFileBack: File get() = File.createTempFile("temp_photo_back_", ".jpg", tempFilePath)

    @get:JvmName("sharedPrefValue")
    lateinit var sharedPref :SharedPreferences

    // The getter forms other files call these properties by
    fun getActGroupId() = actGroupId
    fun getActDbName() = actDbName
    fun getAppBarColor() = appBarColor
    fun getExtDirFilesPath() = extDirFilesPath
    fun getTempFilePath() = tempFilePath
    fun getTempFile() = tempFile
    fun getTempFileBack() = tempFileBack
    fun getSharedPref() = sharedPref

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to views inflated
        // afterwards; this flag comes from the default preferences, not from the app_preferences
        // file that holds the group id.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme",false))
            setTheme(R.style.AppTheme_Base)
        super.onCreate(savedInstanceState)
        sharedPref = getSharedPreferences("app_preferences",Context.MODE_PRIVATE)

    }
}

/*
 * Shared helpers for card screens: theme colors, accent lookup, file-to-Uri conversion, bitmap
 * rotation, field encoding through StringCodec, social network icons, a confirm dialog and share
 * intents. Each color getter reads the pref_dark_theme preference, false by default, and returns
 * one of two color resources, so all of them switch together when that preference changes.
 * getSocialIcon builds on getToolbarColor, and the share intents take Uris such as those returned
 * by the Uri helpers.
 */
package app.cardholder.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.imageutil.StringCodec

import com.mikepenz.community_material_typeface_library.CommunityMaterial
import business.card.holder.andreyam.ru.R

import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.iconics.IconicsDrawable

import java.io.File
import java.util.ArrayList

object CardUtils {

  fun getBackgroundColor(mContext: Context): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    val theme = sharedPreferences.getBoolean("pref_dark_theme", false)
    return if (theme) ContextCompat.getColor(mContext, 2131100045)
    else  ContextCompat.getColor(mContext, 2131100154)
  }

  fun getCardColor(mContext: Context): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    val theme = sharedPreferences.getBoolean("pref_dark_theme", false)
    return if (theme) ContextCompat.getColor(mContext, 2131099747)
    else  ContextCompat.getColor(mContext, 2131099749)
  }
  fun getPrimaryTextColor(mContext: Context): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    val theme = sharedPreferences.getBoolean("pref_dark_theme", false)
    return if (theme) ContextCompat.getColor(mContext, 2131100454)
    else  ContextCompat.getColor(mContext, 2131100453)
  }

  fun getToolbarColor(mContext: Context): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    val theme = sharedPreferences.getBoolean("pref_dark_theme", false)
    return if (theme) ContextCompat.getColor(mContext, 2131100044)
    else  ContextCompat.getColor(mContext, 2131099864)
  }

  fun getDividerColor(mContext: Context): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    val theme = sharedPreferences.getBoolean("pref_dark_theme", false)
    return if (theme) ContextCompat.getColor(mContext, 2131100041)
    else  ContextCompat.getColor(mContext, 2131100136)
  }

  /**
   * Reads the first requested attribute from the styled array, falls back to 0 when it is absent,
   * and recycles the array afterwards as TypedArray requires.
   */
  fun getAccentColor(mContext: Context): Int {
    val typedValue = TypedValue()
    val a = mContext.obtainStyledAttributes(
      typedValue.data,
      intArrayOf(R.attr.colorAccent)
    )
    val accentColor = a.getColor(0, 0)
    a.recycle()
    return accentColor
  }


  /**
   * The input must not be empty, because substring(0, 1) throws on an empty string; only a leading
   * plain space counts, so a leading tab returns true.
   */
  fun isFirstCharNotSpace(input_name: String): Boolean {
    val firstChar = input_name.substring(0, 1)
    return firstChar != " "
  }

  fun getUriFromPath(context: Context, file_name: String): Uri {
    val photoFile = File(file_name)
    val photoUri: Uri
    // On Lollipop and later this returns a content Uri from the FileProvider authority; older
    // versions get a file Uri. Unlike getUriFromFile, a failure here is thrown to the caller.
    photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      FileProvider.getUriForFile(
        context,
        "business.card.holder.example.provider",
        photoFile
      )
    } else {
      Uri.fromFile(photoFile)
    }
    return photoUri
  }

  fun getUriFromFile(context: Context, file: File): Uri? {
    var imageUri: Uri? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        imageUri = FileProvider.getUriForFile(
          context,
          "business.card.holder.example.provider", file)
      } catch (ex: IllegalArgumentException) {
        ex.printStackTrace()
        Log.e("MyLog","getUriFromFile - failed with IllegalArgumentException")
      }

    } else {
      try {
        imageUri = Uri.fromFile(file)
      } catch (ex: NullPointerException) {
        ex.printStackTrace()
        Log.e("MyLog","getUriFromFile - failed with NullPointerException")
      }
    }
    return imageUri
  }

  /**
   * Returns null when the file cannot be decoded. Otherwise the whole image is redrawn through the
   * rotation matrix with filtering, so a 400x300 image rotated by 90 comes back as 300x400.
   */
  fun loadRotatedBitmap(file_name: String, degree: Float): Bitmap? {
    val immutable = BitmapFactory.decodeFile(file_name)
    val w =  immutable?.width ?: 0
    val h =  immutable?.height ?: 0

    val matrix = Matrix()
    matrix.postRotate(degree)
    return if (immutable != null) Bitmap.createBitmap(immutable, 0, 0, w, h, matrix, true) else null
  }

  /**
   * Decoding and encoding both pass AppConstants.numericId to a new StringCodec.
   */
  fun decryptField(field: String): String {
    return StringCodec().decode(field, AppConstants.numericId)
  }

  fun encryptField(field: String): String {
    return StringCodec().encode(field, AppConstants.numericId)
  }

  fun getSocialIcon(mContext: Context, type: Int): IconicsDrawable {
    val iconColor = getToolbarColor(mContext)

    // Types 0 to 6 map to fixed icons, and any other value, including a negative one, gets the
    // default icon; every icon is sized to 24 dp and tinted with the toolbar color.
    val socialIcon = when (type) {
      0 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_web)
      1 -> IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_facebook)
      2 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_instagram)
      3 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_twitter)
      4 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_linkedin)
      5 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_vk)
      6 -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_odnoklassniki)
      else -> IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_ninja)
    }

    socialIcon.sizeDp(24)
    socialIcon.color(iconColor)
    return socialIcon
  }

  fun createConfirmDialog(context: Context, action: () -> Unit): MaterialDialog {
    // message and positive button text are string resource ids
    return MaterialDialog(context).apply {
      message(2131689929)
      // A back press or an outside touch does not dismiss the dialog, and action runs only from
      // the positive button.
      cancelable(false)
      cancelOnTouchOutside(false)
      positiveButton(2131689598, null) {
        action()
      }
    }
  }

  /**
   * Each Uri travels as an EXTRA_STREAM entry, and the type tells receivers to expect JPEG images.
   */
  fun createMultipleShareIntent(imageUris: ArrayList<Uri>): Intent {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND_MULTIPLE
    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
    sendIntent.type = "image/jpeg"
    return sendIntent
  }

  fun createShareIntent(title: String, imageUris: ArrayList<Uri>): Intent {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.type = "text/plain"
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
    // The list must hold at least one Uri. With two or more, only the first two are joined into
    // the text with a dashed separator, and any others are dropped.
    if (imageUris.size > 1) {
      sendIntent.putExtra(Intent.EXTRA_TEXT, imageUris[0].toString() + " \n-----------------------\n " + imageUris[1].toString())
    } else {
      sendIntent.putExtra(Intent.EXTRA_TEXT, imageUris[0].toString())
    }
    return sendIntent
  }
}

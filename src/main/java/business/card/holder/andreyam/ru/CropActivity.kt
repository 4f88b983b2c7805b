/*
 * Crops one image with UCrop and hands the result back to the caller as a file. onCreate reads the
 * source Uri from the intent data and the destination path from an extra, then startCrop launches
 * UCrop, which writes to a fixed temp file in the cache directory. onActivityResult stores UCrop's
 * output Uri, and showResult previews it and slides the FAB in. The FAB or the done menu item then
 * runs copyResultToFile, which copies that output into the destination file, returns RESULT_OK
 * with an orientation flag and finishes; finish removes the temp file. Back reopens UCrop on the
 * same source instead of leaving.
 */
package business.card.holder.andreyam.ru

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import business.card.holder.andreyam.ru.views.CropTipActivity

import androidx.preference.PreferenceManager
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.GlideHelper

import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.AspectRatio

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mikepenz.iconics.IconicsDrawable

import org.apache.commons.io.FileUtils

import kotlinx.android.synthetic.main.activity_crop.*

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class CropActivity : BaseActivity() {

    /**
     * Cache file that UCrop writes into; every startCrop recreates it and finish deletes it.
     */
    private var cropTempFile: File? = null
    /**
     * Image to crop, taken from the launching intent's data; startCrop dereferences it with !!, so
     * a launch without data throws there.
     */
    private var sourceUri: Uri? = null
    /**
     * Destination named by the caller through AppConstants.resultFilePathKey; it is null only when
     * the extra is missing, and then onCreate stops before any crop starts.
     */
    private var resultFile: File? = null
    /**
     * UCrop's output Uri, set in onActivityResult; while it is null, copyResultToFile only shows
     * an error toast.
     */
    private var resultUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_crop)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setBackgroundColor(appBarColor)

        val intent = intent
        sourceUri = intent.data
        val resultFilePath = getIntent().getStringExtra(AppConstants.resultFilePathKey)
        if (resultFilePath != null) {
            resultFile = File(resultFilePath)
        } else {
            // Without a destination the rest of onCreate is skipped, so there is no FAB setup and
            // no crop; the dialog's callback finishes the activity.
            return CardUtils.createConfirmDialog(this, { finish() }).show()
        }

        val checkIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_check)
        checkIcon.colorRes(R.color.white)
        checkIcon.sizeDp(16)
        checkIcon.paddingDp(1)
        fab.setImageDrawable(checkIcon)
        val fabSlideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_to_bottom)
        // The copy runs only after the slide-out animation ends, so the FAB leaves the screen
        // before the activity finishes.
        fab.setOnClickListener { v ->
            fabSlideAnimation.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    copyResultToFile(resultUri)
                }
            })
            fab.startAnimation(fabSlideAnimation)
        }

        // UCrop is launched at once; this activity only shows the cropped result after UCrop
        // returns.
        startCrop()

        // The tip screen opens 200 ms after the crop request, but only while the "crop_tip"
        // preference is true, which is its default.
        val needToShowTip = sharedPref.getBoolean("crop_tip", true)
        if (needToShowTip) {
            Handler().postDelayed(
                    {startActivity(Intent(this, CropTipActivity::class.java))},
                    200)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled crop ends the activity; execution still reaches the checks below, and none
        // of them matches a cancel result.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
        // Only a successful REQUEST_CROP result with data carries an output Uri; UCrop's error
        // code opens the exit dialog instead.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            resultUri = UCrop.getOutput(data)
            showResult(resultUri)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            createExitDialog().show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_crop, menu)

        val doneMenuItem = menu.findItem(R.id.menu_done)
        if (doneMenuItem != null) {
            val icon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_check)
            icon.colorRes(R.color.white)
            icon.sizeDp(18)
            doneMenuItem.icon = icon
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()

            R.id.menu_done -> copyResultToFile(resultUri)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The temp file is removed after the superclass finish, on every route that calls finish.
     */
    override fun finish() {
        super.finish()
        deleteTempFile()
    }

    /**
     * Back reopens the cropper on the original source, so the user leaves by cancelling inside
     * UCrop, which returns RESULT_CANCELED and finishes here.
     */
    override fun onBackPressed() {
        startCrop()
    }

    /**
     * A null Uri means UCrop gave no output and is handled like a crop error. Memory and disk
     * caching are skipped, so a repeated crop into the same temp file name is not served from the
     * cache.
     */
    private fun showResult(uri: Uri?) {
        if (uri != null) {
            GlideHelper.with(this)
                    .load(uri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageResult)
            val fabSlideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_from_bottom)
            fabSlideAnimation.duration = 900
            fab.startAnimation(fabSlideAnimation)
            fab.show()
        } else {
            createExitDialog().show()
        }
    }

    /**
     * Copies the crop output byte for byte into resultFile, then reads the image bounds to set the
     * orientation extra.
     */
    private fun copyResultToFile(uri: Uri?) {
        // The FAB is hidden first, so after a failure it stays hidden until a new result is shown.
        fab.hide()

        if (uri == null) {
            val t = Toast.makeText(this, getString(R.string.toast_error_text), Toast.LENGTH_SHORT)
            t.show()
            return
        }

        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The Uri is read as a plain file path, which matches the Uri.fromFile output that
            // startCrop hands to UCrop.
            val inStream = if (uri.path != null) FileInputStream(File(uri.path)) else null
            val resultStream = if (resultFile != null) FileOutputStream(resultFile) else null
            val inChannel = inStream?.channel
            val outChannel = resultStream?.channel
            // transferTo copies the whole source file, from position 0, into the destination
            // channel.
            inChannel?.transferTo(0, inChannel.size(), outChannel)
            var isLandscape = false
            BitmapFactory.decodeStream(inStream, null, options)
            // The extra is true when height exceeds width: bounds of 500x900 give true and 900x500
            // give false. inJustDecodeBounds decodes only the size, not the pixels.
            if (options.outHeight > options.outWidth) {
                isLandscape = true
            }
            inStream?.close()
            resultStream?.close()
            val intent = Intent()
            intent.putExtra(AppConstants.verticalCardKey, isLandscape)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            val t = Toast.makeText(this,
                    getString(R.string.toast_error_text),
                    Toast.LENGTH_SHORT)
            t.show()
        }
    }

    /**
     * Applies the app's crop rules to the UCrop request. Compression quality comes from
     * preferences and is parsed as an int, "70" when unset, so a non-numeric value throws. Output
     * is WEBP, free-style cropping is on, and there are two aspect presets, 9:5 and 5:9, with
     * index 0 (the 9:5 one) selected first.
     */
    private fun configureCrop(uCrop: UCrop): UCrop {
        val options = UCrop.Options()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val quality = prefs.getString(resources.getString(R.string.pref_crop_quality_key), "70")
        options.setCompressionQuality(Integer.parseInt(quality ?: "70"))
        options.setCompressionFormat(Bitmap.CompressFormat.WEBP)
        options.setHideBottomControls(false)
        options.setFreeStyleCropEnabled(true)
        options.setStatusBarColor(appBarColorDark)
        options.setToolbarColor(appBarColor)
        options.setToolbarTitle(resources.getString(R.string.crop_activity_label))
        options.setRootViewBackgroundColor(appBarColor)
        options.setActiveWidgetColor(CardUtils.getAccentColor(this))
        options.setAspectRatioOptions(0,
                AspectRatio(getString(R.string.landscape_description), 9f, 5f),
                AspectRatio(getString(R.string.portrait_description), 5f, 9f))

        return uCrop.withOptions(options)
    }

    /**
     * deleteQuietly swallows failures, so finish cannot fail here.
     */
    private fun deleteTempFile() {
        if (cropTempFile != null && cropTempFile!!.exists())
            FileUtils.deleteQuietly(cropTempFile)
    }

    /**
     * Non-cancellable error dialog whose only button finishes the activity.
     */
    private fun createExitDialog(): MaterialDialog {
        val exitDialog = MaterialDialog(this)
        exitDialog.title(R.string.common_error_text)
        exitDialog.message(R.string.common_error_subtext)
        exitDialog.cancelable(false)
        exitDialog.cancelOnTouchOutside(false)
        exitDialog.positiveButton(R.string.common_close_text) { finish() }
        return exitDialog
    }

    /**
     * Each call points UCrop at the same cache file, so a new crop overwrites the previous output;
     * the result returns to onActivityResult under UCrop.REQUEST_CROP.
     */
    private fun startCrop() {
        cropTempFile = File(this.cacheDir, "cropResFile.tmp")
        val resultUri = Uri.fromFile(cropTempFile)
        val uCrop = UCrop.of(sourceUri!!, resultUri!!)
        configureCrop(uCrop)
                .start(this@CropActivity, UCrop.REQUEST_CROP)
    }
}

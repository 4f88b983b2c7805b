/*
 * Lets the user crop a card photo. The image named by the intent's data URI is decoded off the
 * main thread, scaled to the screen-wide crop area and shown in cropImageView, and the crop is
 * written to the file path passed in the extras. onCreate sizes the crop area and starts
 * CropBitmapLoadTask, whose onPostExecute shows either the image or an error dialog. Tapping the
 * button plays a hide animation, and its end triggers saveCroppedImage, which writes the file and
 * returns RESULT_OK with a vertical-card flag. Leaving by back or up deletes the output file.
 */
package business.card.holder.andreyam.ru

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import androidx.preference.PreferenceManager

import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.imageutil.AnimationEndListener
import app.imageutil.BaseActivity
import app.imageutil.BitmapSampler
import app.imageutil.DisplayUtils

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.community_material_typeface_library.CommunityMaterial

import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.iconics.IconicsDrawable

import org.apache.commons.io.FileUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.android.synthetic.main.smart_crop_activity.*

class SmartCropActivity : BaseActivity() {

    // Side inset of the crop area in pixels, doubled in landscape; both presets use it as padding.
    private var cropMargin: Int = 0
    // Pixel width of the crop area and of the scaled bitmap.
    private var cropAreaWidth: Int = 0
    // Set by the load task so the scaled bitmap keeps the image's aspect; stays 0 until a load
    // succeeds, and both presets centre on half of it.
    private var cropAreaHeight: Int = 0

    // Destination of the crop, from the result-path extra; onCreate stops early when it is
    // missing, and back or up deletes it.
    private var outputFile: File? = null

    // Written by the background load and read in onPostExecute to choose between showing the image
    // and the error dialog.
    private var loadFailed: Boolean = false

    // Image to crop, taken from the launching intent's data.
    var sourceUri: Uri? = null

    // Scaled copy, exactly cropAreaWidth by cropAreaHeight, that is handed to cropImageView.
    var bitmapToCrop: Bitmap? = null

    // State is intentionally not saved.
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
    }

    // super runs first, so the activity finishes. Then any output already written is removed, and
    // the main screen, if still referenced, is put back to portrait; errors from that last step
    // are only printed.
    override fun onBackPressed() {
        super.onBackPressed()
        if (outputFile != null && outputFile!!.exists()) {
            FileUtils.deleteQuietly(outputFile!!)
        }

        try {
            MainViewActivity.activityRef
                    ?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.smart_crop_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // In landscape the toolbar is hidden and the side margin is doubled.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.visibility = View.GONE
            cropMargin = resources.getDimensionPixelSize(R.dimen.toolbar_margin_extended) * 2
        } else {
            cropMargin = resources.getDimensionPixelSize(R.dimen.toolbar_margin_extended)
        }

        toolbar.setBackgroundColor(appBarColor)

        var path: String?

        val intent = intent
        sourceUri = intent.data
        path = intent.getStringExtra(AppConstants.resultFilePathKey)

        // A missing result path leaves outputFile null; the dialog then finishes the activity on
        // confirm, and the load task never starts.
        outputFile = if (path != null) File(path) else null

        if (outputFile == null) {
            val dialog = CardUtils.createConfirmDialog(this) { finish() }
            dialog.show()
            return
        }

        // For example, a screen width of 1080 with a margin of 40 gives 1080 - 80 = 1000.
        cropAreaWidth = DisplayUtils.getScreenWidth(this) - cropMargin * 2

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        val cropIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_crop)
        cropIcon.colorRes(R.color.toolbarIconDark)
        cropIcon.sizeDp(16)
        cropIcon.paddingDp(1)
        fab.setImageDrawable(cropIcon)

        val fabHideAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_hide)
        // Saving waits for the hide animation to end, so the button is already off screen when the
        // crop is written and the activity finishes.
        fabHideAnimation.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                saveCroppedImage()
            }
        })

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            findViewById<FloatingActionButton>(R.id.fab).startAnimation(fabHideAnimation)
        }

        // Decoding runs off the main thread; the crop view and the button are only revealed once
        // it completes.
        CropBitmapLoadTask().execute()
    }

    // Portrait preset: centres a rectangle whose height is 9/5 of its width. With cropAreaWidth
    // 1000, cropAreaHeight 1600 and cropMargin 40, the width is 500 + 80 = 580 and the height is
    // 580 * 9 / 5 = 1044. That gives corners (210,278), (790,278), (790,1322) and (210,1322).
    private fun setDefaultCropPoints() {
        val xCenter = cropAreaWidth / 2
        val yCenter = cropAreaHeight / 2

        val cardWidth: Int = xCenter + cropMargin *2
        val cardHeight: Int = (cardWidth * 9) / 5

        val topPoint: Int = yCenter - cardHeight / 2
        val leftPoint: Int = xCenter - cardWidth / 2
        val bottomPoint: Int = topPoint + cardHeight
        val rightPoint: Int = leftPoint + cardWidth

        // Corners are listed clockwise from top-left.
        val points = arrayOf(
                Point(leftPoint, topPoint),
                Point(rightPoint, topPoint),
                Point(rightPoint, bottomPoint),
                Point(leftPoint, bottomPoint)
        )

        cropImageView.setCropPoints(points)
    }

    // Writes the crop only if cropImageView accepts the current points. Otherwise, or if crop()
    // returns null, a toast is shown and the activity stays open.
    private fun saveCroppedImage() {
        if (cropImageView.canRightCrop()) {
            val cropped = cropImageView.crop()
            if (cropped == null) {
                Toast.makeText(this, getString(R.string.smart_crop_error),
                        Toast.LENGTH_SHORT).show()
                return
            }

            // Quality comes from the shared-preference string, 70 when unset, and is passed to
            // compress as the WEBP quality.
            val jpegQualityString = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(resources.getString(R.string.pref_jpeg_quality_key), "70")
            val imageQuality = Integer.parseInt(jpegQualityString ?: "70")
            try {
                var out: FileOutputStream? = null
                if (outputFile != null) {
                    out = FileOutputStream(outputFile!!)
                }
                val format: Bitmap.CompressFormat
                format = Bitmap.CompressFormat.WEBP
                cropped.compress(format, imageQuality, out)
                out?.flush()
                out?.close()

                // A crop taller than it is wide is reported as a vertical card; for example,
                // 580x1044 gives true.
                val isVerticalCard = cropped.height > cropped.width

                findViewById<FloatingActionButton>(R.id.fab).hide()
                val resultIntent = Intent()
                resultIntent.putExtra(AppConstants.verticalCardKey, isVerticalCard)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show()
            }

        } else {
            Toast.makeText(this, getString(R.string.smart_crop_error), Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog is not cancelable, so its positive button is the only way out, and that button
    // finishes the activity.
    fun buildErrorDialog(): MaterialDialog {
        val dialog = MaterialDialog(this)
        dialog.title(R.string.error_label)
        dialog.message(R.string.bitmap_load_error, null, null)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.positiveButton(R.string.confirm_dialog_default_positive) { finish() }
        return dialog
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.smart_crop_actions, menu)

        // Both preset items get their icons here: portrait for the default area, landscape for the
        // horizontal one.
        val defaultAreaMenuItem = menu.findItem(R.id.action_default_area)
        val horizontalAreaMenuItem = menu.findItem(R.id.action_horizontal_area)

        val defaultCardIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_crop_portrait)
        defaultCardIcon.colorRes(R.color.toolbarIconDark)
        defaultCardIcon.sizeDp(18)
        defaultAreaMenuItem.icon = defaultCardIcon

        val horizontalCardIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_crop_landscape)
        horizontalCardIcon.colorRes(R.color.toolbarIconDark)
        horizontalCardIcon.sizeDp(18)
        horizontalAreaMenuItem.icon = horizontalCardIcon

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up goes through onBackPressed, so it also deletes the output file.
            android.R.id.home ->  {
                onBackPressed()
            }

            R.id.action_default_area -> {
                setDefaultCropPoints()
            }
            // Landscape preset: spans the crop width less one margin on each side, with a height
            // of 5/9 of that, centred vertically. With cropAreaWidth 1000, cropAreaHeight 1600 and
            // cropMargin 40, the width is 920 and the height is 920 * 5 / 9 = 511. The top is 800
            // - 255 = 545, the bottom 1056, and x runs from 40 to 960.
            R.id.action_horizontal_area -> {
                val yCenter = cropAreaHeight / 2

                val editableCropWidth = cropAreaWidth - cropMargin * 2
                val cardHeight = editableCropWidth * 5 / 9
                val topPoint = yCenter - cardHeight / 2
                val bottomPoint = topPoint + cardHeight
                val rightPoint = editableCropWidth + cropMargin

                val points = arrayOf(
                        Point(cropMargin, topPoint),
                        Point(rightPoint, topPoint),
                        Point(rightPoint, bottomPoint),
                        Point(cropMargin, bottomPoint)
                )

                cropImageView.setCropPoints(points)
            }
        }
        // Handled items still return the superclass result.
        return super.onOptionsItemSelected(item)
    }

    // Decodes in doInBackground and touches views only in onPostExecute on the main thread,
    // reporting through loadFailed and bitmapToCrop.
    inner class CropBitmapLoadTask : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void): Void? {
            var bitmap: Bitmap? = null

            val optionsBounds = BitmapFactory.Options()
            // The first pass reads only the dimensions; a width or height of 0 means the stream
            // could not be decoded and marks the load failed.
            optionsBounds.inJustDecodeBounds = true

            var inputStream: InputStream? = null
            try {
                inputStream = if (sourceUri != null) contentResolver.openInputStream(sourceUri!!) else null
                BitmapFactory.decodeStream(inputStream, null, optionsBounds)

                if (optionsBounds.outWidth == 0 || optionsBounds.outHeight == 0) {
                    loadFailed = true
                } else {
                    // We will scale the bitmap to width of the crop image view
                    // Count the height for the scaled bitmap
                    cropAreaHeight = optionsBounds.outHeight * cropAreaWidth / optionsBounds.outWidth

                    // cropAreaHeight keeps the aspect: a 3000x4000 image with cropAreaWidth 1000
                    // gives 4000 * 1000 / 3000 = 1333. The sampler gets the URI and full
                    // dimensions, not the stream already read by the bounds pass.
                    bitmap = BitmapSampler.loadSampledBitmap(
                            this@SmartCropActivity, sourceUri,
                            optionsBounds.outWidth, optionsBounds.outHeight
                    ).bitmap
                    if (bitmap != null) {
                        // Scaling to exactly cropAreaWidth by cropAreaHeight gives the bitmap the
                        // same size that the preset points are computed in.
                        bitmapToCrop = Bitmap.createScaledBitmap(bitmap!!, cropAreaWidth, cropAreaHeight, true)
                        // At the same size the scaled bitmap is the sampled one itself.
                        if (bitmapToCrop !== bitmap)
                            bitmap!!.recycle()
                    } else {
                        // A null sample is routed into the NullPointerException handler, so it
                        // marks the load failed like the other errors.
                        throw NullPointerException()
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
                loadFailed = true
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                loadFailed = true
            } finally {
                // The stream from the bounds pass is closed whether or not decoding succeeded.
                BitmapSampler.closeQuietly(inputStream)
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            findViewById<ProgressBar>(R.id.load_progress_bar).visibility = View.INVISIBLE
            // Both conditions are checked before bitmapToCrop is dereferenced below.
            if (loadFailed or (bitmapToCrop == null)) {
                buildErrorDialog().show()
            } else {
                cropImageView.setImageToCrop(bitmapToCrop!!)
                // The portrait preset is applied only when the caller asked for a vertical card;
                // otherwise no points are set here.
                if (intent.getBooleanExtra(AppConstants.verticalCardKey, false)) {
                    setDefaultCropPoints()
                }
                cropImageView.visibility = View.VISIBLE

                val fabShowAnimation = AnimationUtils.loadAnimation(this@SmartCropActivity,
                        R.anim.fab_show)
                // The button fades in over 900 ms once the image is shown.
                fabShowAnimation.duration = 900
                findViewById<FloatingActionButton>(R.id.fab).startAnimation(fabShowAnimation)
                findViewById<FloatingActionButton>(R.id.fab).show()
            }
        }
    }


}

/*
 * Shows a small menu with gallery and camera choices and returns the choice to the activity that
 * started it. Colors come from the dark-theme preference, and the container opens and closes with
 * shared-element arc transitions built from the card color, the background color and a saved
 * action setting. Either button stores its choice in chosenOption and calls finishAfterTransition,
 * which turns that choice into an OK result; back and dismiss set a cancelled result instead.
 */
package business.card.holder.andreyam.ru.views.fab.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.transition.ArcMotion
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import business.card.holder.andreyam.ru.R

import app.cardholder.util.CardUtils

import app.cardholder.util.ui.fab.menu.MenuCloseTransition
import app.cardholder.util.ui.fab.menu.MenuOpenTransition

import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.view.IconicsImageView

import androidx.core.content.ContextCompat

import com.mikepenz.iconics.IconicsDrawable

class PopupMenuActivity : AppCompatActivity() {

    /**
     * Stays -1 until a button is tapped; only 0 and 1 produce an OK result.
     */
    private var chosenOption = -1

    override fun finishAfterTransition() {
        // 0 = gallery, 1 = camera
        if (chosenOption == 0 || chosenOption == 1) {
            val intent = Intent()
            intent.putExtra("selection", chosenOption)
            setResult(Activity.RESULT_OK, intent)
        }
        // The result has to be set before finishing starts, because it is delivered to the caller
        // when the activity finishes.
        super.finishAfterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492904)
        // The light colors are the default; all three are replaced when "pref_dark_theme" is true,
        // and a missing preference counts as false.
        var bgColor = ContextCompat.getColor(this, 2131099856)
        var textColor = ContextCompat.getColor(this, 2131100391)
        var iconColor = ContextCompat.getColor(this, 2131099864)
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme", false)) {
            bgColor = ContextCompat.getColor(this, 2131099823)
            textColor = ContextCompat.getColor(this, 2131100386)
            iconColor = ContextCompat.getColor(this, 2131100044)
        }

        // Each icon gets its own drawable, so the two can differ in glyph while sharing color and
        // the 24 dp size.
        val galleryIcon = IconicsDrawable(this)
        galleryIcon.icon(CommunityMaterial.Icon2.cmd_image_multiple)
        galleryIcon.color(iconColor)
        galleryIcon.sizeDp(24)
        val cameraIcon = IconicsDrawable(this)
        cameraIcon.icon(CommunityMaterial.Icon.cmd_camera)
        cameraIcon.color(iconColor)
        cameraIcon.sizeDp(24)

        findViewById<LinearLayout>(R.id.container).setBackgroundColor(bgColor)

        findViewById<IconicsImageView>(R.id.icoGallery).setIcon(galleryIcon)
        findViewById<IconicsImageView>(R.id.icoCamera).setIcon(cameraIcon)
        findViewById<TextView>(R.id.textGallery).setTextColor(textColor)
        findViewById<TextView>(R.id.textCamera).setTextColor(textColor)

        findViewById<FrameLayout>(R.id.btnGallery).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                chosenOption = 0
                finishAfterTransition()
            }
        })

        findViewById<FrameLayout>(R.id.btnCamera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                chosenOption = 1
                finishAfterTransition()
            }
        })

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The key comes from a string resource; if nothing is stored under it, "2" is used. Both
        // transitions receive the same value.
        val selectedAction = prefs.getString(getString(2131689830), "2")
        val radius: Int = resources.getDimensionPixelSize(2131165329)
        val motion = ArcMotion()

        // ArcMotion only curves the path when the move is steep enough; 50-degree minimums force a
        // visible arc even when start and end points almost line up horizontally or vertically.
        motion.minimumHorizontalAngle = 50f
        motion.minimumVerticalAngle = 50f
        val color: Int = CardUtils.getCardColor(this)

        val interpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in)

        // The open transition gets the card color before the background color and the close
        // transition gets them swapped; only the open transition receives the radius.
        val arcTransition = MenuOpenTransition(color, bgColor, radius, selectedAction)
        arcTransition.pathMotion = motion
        arcTransition.setInterpolator(interpolator)

        val exitTransition = MenuCloseTransition(bgColor, color, selectedAction)
        exitTransition.pathMotion = motion
        exitTransition.setInterpolator(interpolator)

        // A transition with no targets acts on every shared element, so adding the container
        // limits both transitions to it when it exists.
        if (findViewById<LinearLayout>(R.id.container) != null) {
            arcTransition.addTarget(findViewById<LinearLayout>(R.id.container))
            exitTransition.addTarget(findViewById<LinearLayout>(R.id.container))
        }

        // The enter transition runs when this activity starts with a shared element; the return
        // transition runs when finishAfterTransition closes it.
        window.sharedElementEnterTransition = arcTransition
        window.sharedElementReturnTransition = exitTransition
    }

    /**
     * Back and dismiss leave chosenOption at -1, so finishAfterTransition keeps this cancelled
     * result.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finishAfterTransition()
    }

    /**
     * Has the View parameter a click handler needs and ends like onBackPressed, leaving
     * chosenOption untouched so the result stays cancelled.
     */
    fun dismiss(v: View) {
        setResult(Activity.RESULT_CANCELED)
        finishAfterTransition()
    }
}

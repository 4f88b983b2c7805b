/*
 * Shows a one-time tip over the crop screen: three arrow icons point at parts of the screen, the
 * tip container fades in, and the OK button records that the tip was seen and closes the activity.
 * Closing needs only the button; the animation just controls how the tip appears.
 */
package business.card.holder.andreyam.ru.views

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import androidx.appcompat.app.AppCompatActivity

import business.card.holder.andreyam.ru.R

import app.imageutil.AnimationEndListener

import com.mikepenz.community_material_typeface_library.CommunityMaterial

import com.mikepenz.iconics.IconicsDrawable

class CropTipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492898)
        // One drawable is shared by all three arrows; rotation is set on each ImageView, not on
        // the drawable, so each arrow can point its own way.
        val arrowWhiteIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_arrow_right)
        arrowWhiteIcon.colorRes(2131100463)
        arrowWhiteIcon.sizeDp(24)
        findViewById<ImageView>(R.id.apply_arrow).setImageDrawable(arrowWhiteIcon)
        // View rotation is clockwise in degrees: the right-pointing icon at -45 points up-right,
        // at -225 (same as 135) down-left, and at 45 down-right.
        findViewById<ImageView>(R.id.apply_arrow).setRotation(-45.0f)
        findViewById<ImageView>(R.id.zoom_arrow).setImageDrawable(arrowWhiteIcon)
        findViewById<ImageView>(R.id.zoom_arrow).setRotation(-225.0f)
        findViewById<ImageView>(R.id.rotate_arrow).setImageDrawable(arrowWhiteIcon)
        findViewById<ImageView>(R.id.rotate_arrow).setRotation(45.0f)

        val animation: android.view.animation.Animation = AnimationUtils.loadAnimation(this,
                R.anim.tip_fade_in)
        // Overrides whatever duration the animation resource declares, so the fade always lasts
        // 500 ms.
        animation.setDuration(500L)

        animation.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: android.view.animation.Animation) {
                // Setting VISIBLE once the fade ends keeps the container shown after the animation
                // stops.
                findViewById<ConstraintLayout>(R.id.container).setVisibility(View.VISIBLE)
            }
        })
        findViewById<ConstraintLayout>(R.id.container).startAnimation(animation)

        findViewById<Button>(R.id.btnOk).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Stores false under "crop_tip" in the private "app_preferences" file; apply
                // writes in the background, so finish does not wait for the disk write.
                getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("crop_tip", false)
                        .apply()

                finish()
            }
        })
    }
}

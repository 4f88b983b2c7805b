/*
 * Shows a tip that points at the drawer header: a white frame is sized and placed from header
 * measurements passed in the starting intent, then the tip container fades in. okClick saves that
 * the tip was seen, plays an exit animation and only then leaves the screen through onBackPressed.
 */
package business.card.holder.andreyam.ru.views

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import business.card.holder.andreyam.ru.R

import app.imageutil.AnimationEndListener

class GroupRenameTipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492900)

        val frame = findViewById<View>(R.id.whiteFrame)
        // The cast requires the frame's parent to be a LinearLayout; any other parent makes this
        // line throw ClassCastException.
        val params = frame.layoutParams as LinearLayout.LayoutParams

        // toInt truncates the pixel size, so a dimension of 56.7 px becomes 56.
        val topMargin = resources.getDimension(2131165332).toInt()
        val width = resources.getDimension(2131165333).toInt()

        // The caller may pass the real drawer header size; the dimensions are the fallback
        params.width = intent.getIntExtra("drawerHeaderWidth", width)
        // The header height becomes the top margin, so an extra of 480 pushes the frame 480 px
        // down; without the extra the dimension value is used.
        params.topMargin = intent.getIntExtra("drawerHeaderHeight", topMargin)

        // Assigning the params back requests a new layout; editing the fields alone would not move
        // or resize the frame.
        frame.layoutParams = params

        val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.tip_fade_in)
        animation.setDuration(500L)
        animation.setAnimationListener(object: AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                findViewById<LinearLayout>(R.id.container).setVisibility(View.VISIBLE)
            }
        })
        findViewById<LinearLayout>(R.id.container).startAnimation(animation)
    }

    fun okClick(v: View) {
        // The flag is saved before the exit animation starts, so it is stored even if the activity
        // is gone before the animation ends.
        getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("rename_tip", false)
                .apply()

        val outAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.tip_exit)
        outAnimation.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                // Without fillAfter the view returns to its pre-animation state when the animation
                // ends; hiding it first stops the tip from flashing back before the activity
                // closes.
                findViewById<LinearLayout>(R.id.container).visibility = View.INVISIBLE
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.container).startAnimation(outAnimation)
    }
}

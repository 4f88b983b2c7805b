/*
 * Supplies the opening shared-element animator and the two helpers that both menu transitions use.
 * The constructor fixes the duration from the speed setting. createAnimator starts from a circle
 * as large as the FAB allows. morphBackground gives the view a new GradientDrawable that one 0→1
 * animator recolours and reshapes while the bounds move.
 */
package app.cardholder.util.ui.fab.menu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup

/**
 * Shared-element transition from the FAB to the popup menu panel: the bounds move along the path
 * motion while the background turns from startColor to endColor and the round FAB corners shrink
 * to cornerRadius.
 */
class MenuOpenTransition(private val startColor: Int, private val endColor: Int, private val cornerRadius: Int,
                         selectedAction: String?) : ChangeBounds() {
    init {
        // A setting of "1" gives 300 ms, while null or any unlisted value falls through to 450 ms.
        duration = menuTransitionDuration(selectedAction)
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val bounds = super.createAnimator(sceneRoot, startValues, endValues) ?: return null
        val view = endValues!!.view
        // ChangeBounds yields no animator unless both sides were captured, so the null return
        // above guarantees startValues is present when the !! runs.
        val startRadius = Math.min(startValues!!.view.width, startValues.view.height) / 2f
        return morphBackground(bounds, view, startColor, endColor, startRadius, cornerRadius.toFloat())
    }
}

/** Speed setting: "0" fast, "1" medium, anything else slow. */
internal fun menuTransitionDuration(selectedAction: String?): Long = when (selectedAction) {
    "0" -> 150L
    "1" -> 300L
    else -> 450L
}

/** Plays the bounds change together with the background colour and corner morph of view. */
internal fun morphBackground(bounds: Animator, view: View, fromColor: Int, toColor: Int, fromRadius: Float, toRadius: Float): Animator {
    val background = GradientDrawable()
    // Assigning a fresh drawable replaces the view's former background, and nothing here restores
    // it.
    view.background = background
    val morph = ValueAnimator.ofFloat(0f, 1f)
    morph.addUpdateListener {
        val fraction = it.animatedFraction
        background.setColor(ArgbEvaluator().evaluate(fraction, fromColor, toColor) as Int)
        // The corner blend is linear: going from 28 to 8, fraction 0.5 gives 28 + (8 − 28) × 0.5 =
        // 18.
        background.cornerRadius = fromRadius + (toRadius - fromRadius) * fraction
    }
    val set = AnimatorSet()
    set.playTogether(bounds, morph)
    return set
}

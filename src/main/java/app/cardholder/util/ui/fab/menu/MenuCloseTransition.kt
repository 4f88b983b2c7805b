/*
 * Builds the animator that shrinks the menu panel back into the FAB. The ChangeBounds bounds
 * animator is played together with the shared background morph, which starts with square corners
 * and ends as a circle sized to the final view.
 */
package app.cardholder.util.ui.fab.menu

import android.animation.Animator
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * Shared-element return transition from the popup menu panel back to the FAB: the bounds move
 * along the path motion while the background turns from startColor to endColor and the corners
 * grow round.
 */
class MenuCloseTransition(private val startColor: Int, private val endColor: Int, selectedAction: String?) : ChangeBounds() {
    init {
        duration = menuTransitionDuration(selectedAction)
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val bounds = super.createAnimator(sceneRoot, startValues, endValues) ?: return null
        val view = endValues!!.view
        // Half the smaller side gives a fully round end shape, so a 56×56 view ends with a radius
        // of 28.
        val endRadius = Math.min(endValues.view.width, endValues.view.height) / 2f
        return morphBackground(bounds, view, startColor, endColor, 0f, endRadius)
    }
}

/*
 * Gives empty start and repeat callbacks, so subclasses implement only onAnimationEnd.
 */
package app.imageutil

import android.view.animation.Animation

/** An AnimationListener for callers that only need the end. */
abstract class AnimationEndListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}

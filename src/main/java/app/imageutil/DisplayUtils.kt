/*
 * Converts dp to pixels and reads the screen size from the context's display metrics.
 */
package app.imageutil

import android.content.Context

object DisplayUtils {
    @Suppress("unused")
    fun dpToPx(context: Context, dp: Int): Int {
        val r = context.resources
        // Multiplies by the density and truncates, so 10 dp at density 2.75 gives 27 px, while the
        // Float overload keeps 27.5.
        return (dp* r.displayMetrics.density).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        return (dp* r.displayMetrics.density)
    }

    fun getScreenWidth(context: Context): Int {
        val r = context.resources
        return r.displayMetrics.widthPixels

    }

    fun getScreenHeight(context: Context): Int {
        val r = context.resources
        return r.displayMetrics.heightPixels

    }
}

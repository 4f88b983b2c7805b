/*
 * Glide transformation that rotates each bitmap by a fixed angle and keys the disk cache by that
 * angle.
 */
package app.imageutil

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

//Rotate image
class RotateTransformation(private val degrees: Float) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val matrix = Matrix()

        matrix.postRotate(degrees)

        // Rotates the whole source with filtering, without using outWidth or outHeight, so a
        // 90-degree turn of a 400x300 bitmap yields 300x400.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.width, toTransform.height,
            matrix, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("rotate$degrees".toByteArray())
    }
}

/*
 * Registers a Glide loader so that a Firebase Storage StorageReference can be used directly as an
 * image model, streamed as an InputStream through FirebaseImageLoader's factory.
 */
package business.card.holder.andreyam.ru.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.module.AppGlideModule
import com.google.firebase.storage.StorageReference
import java.io.InputStream

class MGlideModule: AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(StorageReference::class.java, InputStream::class.java, com.firebase.ui.storage.images.FirebaseImageLoader.Factory())
    }
}

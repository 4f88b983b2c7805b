/*
 * Builds a titled MaterialDialog that reports each outcome to the host context, cast as a
 * listener. The positive button reports camera, the negative button reports gallery, and dismissal
 * reports that the dialog closed.
 */
package app.dialogs

import android.content.Context
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss

/**
 * Asks where the card photo comes from: camera or gallery. The host context is the listener.
 */
class PhotoSourceDialog(private val context: Context) {

    object Callbacks {
        interface Listener {
            fun onCameraChosen()
            fun onGalleryChosen()
            fun onDialogClosed()
        }
    }

    fun create(): MaterialDialog {
        // The cast throws ClassCastException when the context does not implement
        // Callbacks.Listener, so the host must implement it.
        val listener = context as Callbacks.Listener
        return MaterialDialog(context)
            .title(R.string.photo_source_title)
            .positiveButton(R.string.photo_source_camera) { listener.onCameraChosen() }
            .negativeButton(R.string.photo_source_gallery) { listener.onGalleryChosen() }
            .onDismiss { listener.onDialogClosed() }
    }
}

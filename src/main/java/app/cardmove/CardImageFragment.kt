/*
 * Shows one card image file on a pager page. newInstance packs a page index, an array of file
 * paths and an orientation flag into the arguments, and onCreateView reads them back, picks the
 * path at that index and loads it with Glide, with memory and disk caching turned off and a
 * loading placeholder shown meanwhile. A vertical card is fitted inside the view, while any other
 * card is stretched to fill it. A missing or empty file shows the nocard_img drawable instead. The
 * path array sits in the companion object, so all instances share the most recently read one.
 */
package app.cardmove

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import app.imageutil.GlideHelper

import business.card.holder.andreyam.ru.R

import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File

class CardImageFragment : Fragment() {
    /**
     * Index into fileNames; it stays 0 when the fragment has no arguments.
     */
    private var sectionNumber: Int = 0
    private var vertical: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            sectionNumber = arguments!!.getInt("section_number")
            // Overwrites the shared companion field for every instance. Without arguments, the
            // array left by an earlier instance is used, and fileNames!! throws if none was ever
            // set.
            fileNames = arguments!!.getStringArray("ARG_FILE_NAMES")
            vertical = arguments!!.getBoolean("ARG_VERT_FLAG")
        }
        val rootView = inflater.inflate(R.layout.fragment_card_image, container, false)
        val imageView = rootView.findViewById<ImageView>(R.id.cardImage)
        // The index must be inside the array. For example, a pager with two pages passes 0 or 1,
        // so the array needs at least two entries.
        val fileName = fileNames!![sectionNumber]
        val file = File(fileName)
        // A zero-length file counts as missing and falls through to the placeholder image.
        if (file.exists() && file.length() != 0L) {
            if (vertical) {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                val activity = activity
                // When the fragment is detached, activity is null and nothing is loaded, so the
                // ImageView stays empty.
                if (activity != null) {
                    GlideHelper.getRequestManagerFromFragment(activity)
                            .load(file)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.card_load)
                            .into(imageView)
                }
            } else {
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                val activity = activity
                if (activity != null) {
                    GlideHelper.getRequestManagerFromFragment(activity)
                            .load(file)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.card_load)
                            .into(imageView)
                }
            }
        } else {
            val activity = activity
            if (activity != null) {
                GlideHelper.getRequestManagerFromFragment(activity)
                        .load(R.drawable.nocard_img)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.card_load)
                        .into(imageView)
            }
        }
        return rootView
    }

    companion object {
        var fileNames: Array<String>? = null
        fun newInstance(sectionNumber: Int, fileNames: Array<String>, vertical: Boolean): CardImageFragment {
            val fragment = CardImageFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            args.putStringArray("ARG_FILE_NAMES", fileNames)
            args.putBoolean("ARG_VERT_FLAG", vertical)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Loads drawer images with Glide. set starts a request with the given placeholder, cancel clears
 * the request tied to a view, and placeholder picks a drawable by tag.
 */
package business.card.holder.andreyam.ru

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import app.imageutil.GlideHelper

import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerUIUtils

class GlideDrawerImageLoader : AbstractDrawerImageLoader()
{
    override fun set(imageView: ImageView, uri: Uri, placeholder: Drawable, tag: String?)
    {
        try
        {
            // Any exception while building or starting the request is printed and swallowed, so a
            // bad URI does not crash the drawer.
            GlideHelper.getRequestManager(imageView.context).load(uri).placeholder(placeholder).into(imageView)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    override fun cancel(img: ImageView)
    {
        GlideHelper.getRequestManagerFromView(img).clear(img)
    }

    override fun placeholder(context: Context, tag: String?): Drawable
    {
        // Tags are compared by enum name. PROFILE gets the library's own placeholder,
        // ACCOUNT_HEADER gets a 56 dp blank icon on the primary color, and any other tag, null
        // included, gets the base class default.
        return if (tag == DrawerImageLoader.Tags.PROFILE.name)
        {
            DrawerUIUtils.getPlaceHolder(context)
        }
        else if (tag == DrawerImageLoader.Tags.ACCOUNT_HEADER.name)
        {
            IconicsDrawable(context).apply {
                // A single space as icon text leaves only the colored background visible.
                iconText(" ")
                backgroundColorRes(R.color.primary);sizeDp(56)
            }
        }
        else
            super.placeholder(context, tag)
    }
}

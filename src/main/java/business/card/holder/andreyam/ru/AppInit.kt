/*
 * Registers GlideDrawerImageLoader as the drawer library's image loader once, when the application
 * starts.
 */
package business.card.holder.andreyam.ru

import android.app.Application
import com.mikepenz.materialdrawer.util.DrawerImageLoader

class AppInit : Application()
{
    override fun onCreate()
    {
        super.onCreate()
        DrawerImageLoader.init(GlideDrawerImageLoader())
    }
}

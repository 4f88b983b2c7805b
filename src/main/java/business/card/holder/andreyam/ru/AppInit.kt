package business.card.holder.andreyam.ru

import business.card.holder.andreyam.ru.DrawerImageLoader

class AppInit : b.t.b_2()
{
    override fun onCreate()
    {
        // Registers the Glide-backed drawer image loader after the base class onCreate.
        super.onCreate()
        DrawerImageLoader.init(GlideDrawerImageLoader())
    }
}

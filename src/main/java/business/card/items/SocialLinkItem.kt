package business.card.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.iconics.IconicsDrawable

/**
 * getLink returns the value from setLink, null until it is called, regardless of what the view
 * displays.
 */
class SocialLinkItem : AbstractItem<SocialLinkItem, SocialLinkItem.SocialLinkViewHolder>() {
    private var icon: IconicsDrawable? = null
    private var link: String? = null
    private var linkText: TextView? = null

    override fun bindView(holder: SocialLinkViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val iconView = holder.getIconView()
        iconView?.setImageDrawable(icon)

        linkText = holder.getLinkView()
        // With the null default the TextView shows no text.
        linkText?.text = link
    }

    override fun unbindView(holder: SocialLinkViewHolder) {
        super.unbindView(holder)
        //In case the holder is not needed anymore drop some stuff if you want to
        holder.getLinkView()?.text = null
        holder.getIconView()?.setImageDrawable(null)
    }

    fun getLink(): String? {
        return link
    }

    fun setIcon(icon: IconicsDrawable): SocialLinkItem {
        this.icon = icon
        return this
    }

    fun setLink(link: String): SocialLinkItem {
        this.link = link
        return this
    }

    override fun getViewHolder(v: View): SocialLinkViewHolder {
        return SocialLinkViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun getType(): Int {
        return R.id.socialLinkItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes(): Int {
        return R.layout.item_social
    }

    class SocialLinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup yields null when the layout lacks that id, and binding then skips that view.
         */
        private val iconView: ImageView? = view.findViewById<View>(R.id.imgSocialIcon) as ImageView?
        private val linkView: TextView? = view.findViewById<View>(R.id.tvSocialLink) as TextView?

        fun getIconView(): ImageView? {
            return iconView
        }

        fun getLinkView(): TextView? {
            return linkView
        }
    }
}

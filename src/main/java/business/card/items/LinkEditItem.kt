/*
 * Shows one row with an icon and an editable link in a FastAdapter list. Callers set the icon,
 * link text and an index through chained setters before binding. Binding stores the holder's
 * EditText so callers can read what the user typed through getEditText. Edits never go back into
 * link.
 */
package business.card.items

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.iconics.IconicsDrawable

class LinkEditItem : AbstractItem<LinkEditItem, LinkEditItem.LinkEditViewHolder>() {
    private var icon: IconicsDrawable? = null
    private var link: String? = null
    private var editText: EditText? = null
    /**
     * Stored only for the caller. Binding never reads it, and it stays 0 unless setIndex is
     * called.
     */
    private var index: Int = 0

    override fun bindView(holder: LinkEditViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val iconView = holder.getIconView()
        iconView?.setImageDrawable(icon)

        // The reference is kept so typed text can be read later. link itself never changes from
        // edits, so a later rebind shows the original text again.
        editText = holder.getEditText()
        editText?.setText(link)
    }

    override fun unbindView(holder: LinkEditViewHolder) {
        super.unbindView(holder)
        //In case the holder is not needed anymore drop some stuff if you want to
        holder.getEditText()?.setText(null)
        holder.getIconView()?.setImageDrawable(null)
    }

    fun getIndex(): Int {
        return index
    }

    /**
     * Null until the first bind. After unbind it still points to the last bound view.
     */
    fun getEditText(): EditText? {
        return editText
    }

    fun setIcon(icon: IconicsDrawable): LinkEditItem {
        this.icon = icon
        return this
    }

    fun setLink(link: String): LinkEditItem {
        this.link = link
        return this
    }

    fun setIndex(index: Int): LinkEditItem{
        this.index = index
        return this
    }

    override fun getViewHolder(v: View): LinkEditViewHolder {
        return LinkEditViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun getType(): Int {
        return R.id.socialLinkItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes(): Int {
        return R.layout.item_link_edit
    }

    class LinkEditViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val iconView: ImageView? = view.findViewById<View>(R.id.imgSocialIcon) as ImageView?
        private val editText: EditText? = view.findViewById<View>(R.id.etSocialLink) as EditText?

        fun getIconView(): ImageView? {
            return iconView
        }

        fun getEditText(): EditText? {
            return editText
        }
    }
}

package business.card.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.R

/**
 * mName is lateinit, so setName must run before getName or binding.
 */
class TagItem : d.h.a.u.a_2<TagItem, TagItem.TagViewHolder>() {
    private lateinit var mName: String

    /**
     * The !! on the name view throws when the layout has no tagName view.
     */
    override fun a(holder: TagViewHolder, payloads: List<Any>) {
        super.a(holder, payloads)

        //set the text for the name
        holder.getNameView()!!.text = mName
    }

    override fun c(holder: TagViewHolder) {
        super.c(holder)
        //In case the holder is not needed anymore drop some stuff if you want to
        holder.getNameView()?.text = null

    }

    fun getName(): String {
        return mName
    }

    fun setName(name: String): TagItem {
        this.mName = name
        return this
    }

    override fun a(v: View): TagViewHolder {
        return TagViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun a(): Int {
        return R.id.tagItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun d(): Int {
        return R.layout.item_tag
    }

    class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView? = view.findViewById<View>(R.id.tagName) as TextView?

        fun getNameView(): TextView? {
            return nameView
        }
    }
}

package business.card.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * mName is lateinit, so setName must run before getName or binding.
 */
class TagItem : AbstractItem<TagItem, TagItem.TagViewHolder>() {
    private lateinit var mName: String

    /**
     * The !! on the name view throws when the layout has no tagName view.
     */
    override fun bindView(holder: TagViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        //set the text for the name
        holder.getNameView()!!.text = mName
    }

    override fun unbindView(holder: TagViewHolder) {
        super.unbindView(holder)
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

    override fun getViewHolder(v: View): TagViewHolder {
        return TagViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun getType(): Int {
        return R.id.tagItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes(): Int {
        return R.layout.item_tag
    }

    class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView? = view.findViewById<View>(R.id.tagName) as TextView?

        fun getNameView(): TextView? {
            return nameView
        }
    }
}

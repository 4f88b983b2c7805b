package business.card.items

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.utils.FastAdapterUIUtils
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.fastadapter_extensions.drag.IDraggable
import com.mikepenz.materialize.util.UIUtils

/**
 * mName and id are lateinit, so getName, getId and binding throw until setName and setId have run.
 */
class CategoryItem() : AbstractItem<CategoryItem, CategoryItem.CategoryViewHolder>(), IDraggable<CategoryItem, IItem<*, *>> {
    private lateinit var mName: String
    private lateinit var id: String

    fun setName(name: String): CategoryItem {
        this.mName = name
        return this
    }

    fun getName(): String {
        return mName
    }

    fun setId(id: String): CategoryItem {
        this.id = id
        return this
    }

    fun getId(): String {
        return id
    }

    /**
     * A non-null _id is not stored. Only the null case touches the field, and returning this keeps
     * a builder chain going.
     */
    fun checkId(_id: String?): CategoryItem{
        // Reading id throws when no id is passed and none has been set
        if (_id == null) id
        return this
    }

    /**
     * Needs setName to have run and the layout's categoryName view to exist, since both are read
     * with no fallback.
     */
    override fun bindView(holder: CategoryViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val ctx = holder.itemView.context
        //set the text for the name
        holder.getNameView()!!.text = mName

        val colorPrimary = UIUtils.getThemeColor(ctx, R.attr.colorPrimary)

        // Уменьшаем alpha фона background
        val rowContainer = holder.getContainer()
        rowContainer?.foreground = FastAdapterUIUtils.getSelectablePressedBackground(ctx, FastAdapterUIUtils.adjustAlpha(colorPrimary, 100), 50, true)
    }

    override fun unbindView(holder: CategoryViewHolder) {
        super.unbindView(holder)
        //In case the holder is not needed anymore drop some stuff if you want to
        holder.getNameView()?.text = null

    }

    override fun getViewHolder(v: View): CategoryViewHolder {
        return CategoryViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun getType(): Int {
        return R.id.categoryItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes(): Int {
        return R.layout.item_category
    }

    override fun isDraggable(): Boolean {
        return true
    }

    override fun withIsDraggable(draggable: Boolean): CategoryItem {
        return this
    }

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast throws ClassCastException unless the layout root is a FrameLayout; the nullable
         * type does not soften that.
         */
        private val container: FrameLayout? = view as FrameLayout
        /**
         * This is null when the layout lacks categoryName, and the name assignment in binding then
         * throws.
         */
        private val nameView: TextView? = view.findViewById<View>(R.id.categoryName) as TextView?

        fun getNameView(): TextView? {
            return nameView
        }

        fun getContainer(): FrameLayout? {
            return container
        }
    }
}

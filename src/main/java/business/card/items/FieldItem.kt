/*
 * Shows one editable text field in a FastAdapter list with a link toggle button and an expand
 * button. The item stores its text in line and, while bound, reads the live EditText instead.
 * Binding builds the button icons from the linked and expanded flags and applies one visibility to
 * both buttons. Unbinding copies the typed text back into line before releasing the view, so the
 * text survives holder recycling.
 */
package business.card.items

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.CardUtils
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable

class FieldItem : AbstractItem<FieldItem, FieldItem.FieldViewHolder>() {
    /**
     * Last saved text. While the row is bound it can be older than what the user has typed.
     */
    private var line: String? = null
    /**
     * Set only between bindView and unbindView. Holders are reused by other items, so it must not
     * outlive the binding.
     */
    private var editText: EditText? = null
    /**
     * Visibility value applied to both buttons on the next bind. The default 0 equals
     * View.VISIBLE.
     */
    private var visibility = 0
    private var linked = false
    private var expanded = false

    override fun bindView(holder: FieldViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val ctx = holder.itemView.context
        val staticTextColor = CardUtils.getToolbarColor(ctx)
        val accentColor = ContextCompat.getColor(ctx, R.color.colorAccent)

        // Анлинк для поля
        val unlinkIcon = IconicsDrawable(ctx, CommunityMaterial.Icon2.cmd_link_variant)
        unlinkIcon.sizeDp(18)
        unlinkIcon.color(staticTextColor)

        val linkIcon = IconicsDrawable(ctx, CommunityMaterial.Icon2.cmd_link_variant_off)
        linkIcon.sizeDp(18)
        linkIcon.color(staticTextColor)

        // Both branches use the same chevron. Only the color differs: accent color when expanded,
        // toolbar color when collapsed.
        val setIcon: IconicsDrawable
        if (expanded) {
            setIcon = IconicsDrawable(ctx, CommunityMaterial.Icon.cmd_chevron_down)
            setIcon.sizeDp(18)
            setIcon.color(accentColor)
        }
        else{
            setIcon = IconicsDrawable(ctx, CommunityMaterial.Icon.cmd_chevron_down)
            setIcon.sizeDp(18)
            setIcon.color(staticTextColor)
        }

        val bindButton = holder.getBindButton()
        if (!linked){
            bindButton?.setImageDrawable(unlinkIcon)
        }
        else {
            bindButton?.setImageDrawable(linkIcon)
        }

        val setButton = holder.getSetButton()
        setButton?.setImageDrawable(setIcon)

        // Keeping the view lets getText return live edits. Edits reach line only when the row is
        // unbound.
        editText = holder.getValueEdit()
        editText?.setText(line)

        //set the visibility for the buttons
        bindButton?.visibility = visibility
        setButton?.visibility = visibility

    }

    override fun unbindView(holder: FieldViewHolder) {
        super.unbindView(holder)
        // The row goes to another item: its text stays here, in line.
        line = getText()
        // Must follow the getText call above, or the typed text would be lost. Dropping the
        // reference stops this item from reading or writing the reused holder's text.
        editText = null
        //In case the holder is not needed anymore drop some stuff if you want to
        holder.getValueEdit()?.setText(null)
    }

    /**
     * If the row is unbound and line was never set, line.toString() gives the text "null".
     */
    fun getText(): String {
        // While the row is not bound, editText is null and this returns line.
        return editText?.text?.toString() ?: line.toString()
    }

    fun isLinked(): Boolean {
        return linked
    }

    fun setLinked(linked: Boolean): FieldItem {
        this.linked = linked
        return this
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun setExpanded(expanded: Boolean): FieldItem {
        this.expanded = expanded
        return this
    }

    fun setLine(line: String): FieldItem {
        this.line = line
        // When the row is bound, this also updates the visible field right away. When unbound,
        // only line changes and the next bind shows it.
        editText?.setText(line)
        return this
    }

    /**
     * Takes effect only on the next bindView, which applies it to both buttons.
     */
    fun setVisibility(visibility: Int): FieldItem {
        this.visibility = visibility
        return this
    }

    override fun getViewHolder(v: View): FieldViewHolder {
        return FieldViewHolder(v)
    }

    /** defines the type defining this item. must be unique. preferably an id */
    override fun getType(): Int {
        return R.id.fieldItem
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes(): Int {
        return R.layout.item_field
    }

    class FieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder. It is null if the inflated layout lacks that id.
         */
        private val valueEdit: EditText? = view.findViewById<View>(R.id.etStringValue) as EditText?
        private val bindButton: ImageButton? = view.findViewById<View>(R.id.btnBind) as ImageButton?
        private val setButton: ImageButton? = view.findViewById<View>(R.id.btnSetField) as ImageButton?

        fun getBindButton(): ImageButton? {
            return bindButton
        }

        fun getSetButton(): ImageButton? {
            return setButton
        }

        fun getValueEdit(): EditText? {
            return valueEdit
        }
    }
}

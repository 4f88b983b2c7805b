/*
 * Lists recognized text lines as FieldItems in a RecyclerView and pre-fills the activity's site
 * and email fields from lines that look like a web address or an email. Two click hooks drive the
 * list. The set button opens the activity's field editor with the item's text and remembers that
 * item. The bind button joins a line with the one below it or restores it. refresh() then marks
 * the remembered item expanded and redraws every row.
 */
package app.backup

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import business.card.items.FieldItem
import business.card.holder.andreyam.ru.AddCardActivity
import business.card.holder.andreyam.ru.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook

/**
 * After the text has been recognized, allow user to fill the fields from the list
 */
class OcrResultHandler(private val mActivity: AddCardActivity, resultArray: List<String>) {

    /**
     * Items are added only for non-empty lines, so adapter position i matches index i of the
     * filtered list handed to the join hook.
     */
    private var adapter: FastItemAdapter<FieldItem>? = FastItemAdapter()
    private var selectedItem: FieldItem? = null

    init {
        val resultList = mActivity.findViewById<RecyclerView>(R.id.rvOcrResult)
        resultList.layoutManager = LinearLayoutManager(resultList.context)

        // Filtering here keeps positions aligned with the adapter: for lines "Acme", "" and "Ltd"
        // the adapter holds two items, and position 1 maps to "Ltd", not to the blank entry.
        adapter?.withEventHook(JoinLineClickHook(resultArray.filter { it.isNotEmpty() }))
        adapter?.withEventHook(object : ClickEventHook<FieldItem>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return when (viewHolder) {
                    is FieldItem.FieldViewHolder -> viewHolder.getSetButton()
                    else -> super.onBind(viewHolder)
                }
            }

            override fun onClick(v: View?, position: Int, adapter: FastAdapter<FieldItem>?, item: FieldItem?) {
                if (item != null) {
                    val title = item.getText()
                    if (title != null) {
                        mActivity.showFieldEditor(title)
                    }
                }
                // This is stored even when item is null, in which case refresh() has nothing to
                // expand.
                selectedItem = item
            }

        })

        resultList.adapter = adapter

        for (i in resultArray.indices) {
            if (resultArray[i].isNotEmpty()) {
                when {
                    resultArray[i].contains("www") || resultArray[i].contains("http") -> {
                        mActivity.findViewById<EditText>(R.id.etNewCardSite).setText(resultArray[i])
                        adapter?.add(FieldItem().apply {
                            setLine(resultArray[i])
                            setExpanded(true)
                        })
                    }
                    resultArray[i].contains("@") -> {
                        mActivity.findViewById<EditText>(R.id.etNewCardEmail).setText(resultArray[i])
                        adapter?.add(FieldItem().apply {
                            setLine(resultArray[i])
                            setExpanded(true)
                        })
                    }
                    else -> adapter?.add(FieldItem().apply {
                        setLine(resultArray[i])
                    })
                }
            }
        }
    }

    fun refresh() {
        selectedItem?.setExpanded(true)
        adapter?.notifyAdapterDataSetChanged()
    }

    /**
     * Events on the data items
     */
    class JoinLineClickHook internal constructor(private val resultArray: List<String>)
        : ClickEventHook<FieldItem>() {

        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
            return when (viewHolder) {
                is FieldItem.FieldViewHolder -> viewHolder.getBindButton()
                else -> super.onBind(viewHolder)
            }
        }

        /**
         * The branch is chosen from isExpanded rather than isLinked, so items pre-expanded for
         * site or email lines, or expanded by refresh(), are restored instead of joined.
         */
        override fun onClick(v: View?, position: Int, adapter: FastAdapter<FieldItem>?, item: FieldItem?) {
            if (item == null) {
                return
            }
            if (!item.isExpanded()) {
                // Join this line with the next one and hide the next one
                val next = adapter?.getItem(position + 1)
                next?.apply {
                    setVisibility(View.INVISIBLE)
                }
                // For example, "Acme" with next "Ltd" becomes "Acme Ltd". On the last row next is
                // null, so the text gains a trailing space. The hidden row stays in the adapter,
                // so positions do not shift.
                item.setLine(item.getText() + " " + (if (next != null) next.getText() else ""))
                item.setLinked(true)
                adapter?.notifyAdapterDataSetChanged()
            } else {
                // Restore the original line and show the next one again
                adapter?.getItem(position + 1)?.apply {
                    setVisibility(View.VISIBLE)
                }
                // The original text is read by adapter position, which relies on the filtered list
                // matching the adapter's items one to one.
                item.setLine(resultArray[position])
                item.setLinked(false)
                adapter?.notifyAdapterDataSetChanged()
            }
        }

    }

}

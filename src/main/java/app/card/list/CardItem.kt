/*
 * A FastAdapter list row for one card, holding its id, display name, storage path and one image
 * source, all set through chainable with* setters. bindView fills the row and shows the name only
 * when MainViewActivity.showName is set. It tints the pressed state from the theme's primary
 * color, then cancels any earlier Glide load and loads the card image. unbindView cancels the load
 * and empties the image, and the view holder sizes the image to a stored thumbnail height once
 * when it is created.
 */
package app.card.list

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.DisplayUtils
import app.imageutil.GlideHelper
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.google.firebase.storage.StorageReference
import com.mikepenz.fastadapter.commons.utils.FastAdapterUIUtils
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.materialize.util.UIUtils

class CardItem : AbstractItem<CardItem, CardItem.CardViewHolder>() {
    /**
     * Reading id or childName before withId or withStoragePath has been called throws
     * UninitializedPropertyAccessException, so every builder path must set both.
     */
    lateinit var id: String
    var name: String = ""
    /**
     * Used only when imageRef is null; it is handed to Glide as a path or URL string.
     */
    var imageUrl: String? = null
    var imageRef: StorageReference? = null
    lateinit var childName: String

    fun withId(mId: String): CardItem {
        id = mId
        return this
    }

    fun withName(mName: String?): CardItem {
        // A null name becomes an empty label rather than the text "null".
        name = mName ?: ""
        return this
    }

    fun withImageUrl(mImageRef: String?): CardItem {
        imageUrl = mImageRef
        return this
    }

    fun withImageRef(mImageRef: StorageReference?): CardItem {
        imageRef = mImageRef
        return this
    }

    fun withStoragePath(mStoragePath: String): CardItem {
        childName = mStoragePath
        return this
    }

    // Item type id
    override fun getType(): Int {
        return R.id.card_item_adapter
    }

    @Suppress("OverridingDeprecatedMember")
    override fun bindView(holder: CardViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val ctx = holder.itemView.context
        holder.nameLabel!!.text = name
        // Blanks the recycled view at once so the previous card's picture does not show while the
        // new load runs.
        holder.cardImage!!.setImageBitmap(null)
        if (MainViewActivity.showName) {
            holder.nameLabel!!.visibility = View.VISIBLE
        } else {
            holder.nameLabel!!.visibility = View.GONE
        }

        val v = UIUtils.getThemeColor(ctx, R.attr.colorPrimary)
        // adjustAlpha(v, 100) keeps the primary color at alpha 100 of 255 for the pressed overlay
        // on the image container.
        holder.imageContainer?.foreground = FastAdapterUIUtils.getSelectablePressedBackground(ctx, FastAdapterUIUtils.adjustAlpha(v, 100), 50, true)

        // Cancels any request still tied to this reused ImageView, so an older load cannot finish
        // after the new one.
        GlideHelper.getRequestManager(ctx).clear(holder.cardImage!!)

        // The ?: branch runs only when imageRef is null, because the first block returns Glide's
        // target, which is not null.
        imageRef?.run {
            GlideHelper.getRequestManager(ctx)
                .load(this)
                .into(holder.cardImage!!)
        } ?: run {
            GlideHelper.getRequestManager(ctx)
                .load(imageUrl)
                .into(holder.cardImage!!)
        }
    }

    override fun unbindView(holder: CardViewHolder) {
        super.unbindView(holder)
        // Clearing through the view's own request manager stops the load before the holder is
        // reused.
        GlideHelper.getRequestManagerFromView(holder.cardImage!!).clear(holder.cardImage!!)
        holder.cardImage!!.setImageDrawable(null)
    }

    // Layout of the list row
    override fun getLayoutRes(): Int {
        return R.layout.card_list_item
    }

    override fun getViewHolder(view: View): CardViewHolder {
        return CardViewHolder(view)
    }


    class CardViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        internal var imageContainer: FrameLayout? = view.findViewById(R.id.item_image_content)
        internal var cardImage: ImageView? = view.findViewById(R.id.item_card_img)
        internal var nameLabel: TextView? = view.findViewById(R.id.item_card_name)

        init {
            // Fit the image to the configured thumbnail height
            val itemContext : Context = view.context
            // The preferred row height in pixels minus an 8 dp margin. For example, thumb_height
            // 300 at density 2 gives 300 - 16 = 284 px for the minimum height, maximum height and
            // layout height alike.
            val thumbSize : Int = itemContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getInt("thumb_height", 0)
            val h = thumbSize - DisplayUtils.dpToPx(itemContext, 8)
            cardImage?.minimumHeight = h
            cardImage?.maxHeight = h
            cardImage?.adjustViewBounds = false
            // The cast requires item_card_img to sit directly in a FrameLayout in card_list_item.
            val imageParams : FrameLayout.LayoutParams = cardImage?.layoutParams as FrameLayout.LayoutParams
            imageParams.height = h
            cardImage?.layoutParams = imageParams
        }
    }


}

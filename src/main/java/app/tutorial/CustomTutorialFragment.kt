package app.tutorial

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.andreyam.intropager.R
import i.a.a_2
import i.a.c_2
import i.a.g_2
import i.a.o
import i.a.p
import i.a.r
import sliding.intro.TransformItem

class CustomTutorialFragment : r() {

    private var listener: OnButtonClick? = null
    private var colors: IntArray? = null

    private val pageFactory: p = PageFactory

    /**
     * Returns null when the fragment has no context. Otherwise it relies on onCreate having
     * already filled colors, because the !! throws if colors is still null.
     */
    override fun h(): o? = context?.let {
        val builder = r.a(it)
        builder.a(true)
        builder.a(colors!!)
        // Four matches the four positions PageFactory handles (0 to 3) and the four entries in
        // colors.
        builder.a(4)
        builder.a(pageFactory)
        val indicatorBuilder = c_2.a(it)
        indicatorBuilder.c(R.dimen.indicator_size)
        indicatorBuilder.d(R.dimen.indicator_spacing)
        indicatorBuilder.b(R.color.transparent_40_white)
        builder.a(indicatorBuilder.a())
        builder.a(clickListener)
        builder.a()
    }

    override fun b() = R.id.tvSkipCustom
    override fun c() = R.id.indicatorCustom
    override fun d() = R.layout.custom_tutorial_layout
    override fun e() = R.id.separatorCustom
    override fun g() = R.id.viewPagerCustom

    /**
     * When no listener is set, such as after onDetach, a click does nothing.
     */
    private var clickListener = View.OnClickListener { listener?.onButtonClick() ?: Unit }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnButtonClick, or attaching fails at once.
        if (context is OnButtonClick) {
            listener = context
        } else {
            throw RuntimeException("$context must implement onButtonClick")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context, colors stays null.
        if(context == null) return

        // Colors are resolved only once per instance. A later onCreate on the same instance keeps
        // the existing array.
        if (colors == null && context != null) {
            colors = intArrayOf(
                ContextCompat.getColor(context!!, R.color.lime_800),
                ContextCompat.getColor(context!!, R.color.working_header_background),
                ContextCompat.getColor(context!!, R.color.deep_orange_600),
                ContextCompat.getColor(context!!, R.color.blue_600)
            )
        }

        // This fallback cast throws ClassCastException if the activity does not implement
        // OnButtonClick.
        if (listener == null) {
            listener = activity as OnButtonClick
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener here means the fragment does not keep a reference to a host it has
        // left.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With only four pages, a limit of 4 keeps every page alive, so swiping back does not
        // rebuild them.
        f().offscreenPageLimit = 4
    }

    interface OnButtonClick {
        fun onButtonClick()
    }

    // Builds each page's layout together with the shift factor and direction of its images
    private object PageFactory : p {
        /**
         * Only positions 0 to 3 are valid. Any other position throws, so the page count must stay
         * at four.
         */
        override fun a(position: Int): g_2 = when (position) {
            0 -> g_2.a(
                R.layout.fragment_page_first,
                position,
                TransformItem.create(R.id.ivFirstImage, a_2.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, a_2.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivThirdImage, a_2.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, a_2.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.ivFifthImage, a_2.RIGHT_TO_LEFT, 0.03F),
                TransformItem.create(R.id.ivSixthImage, a_2.RIGHT_TO_LEFT, 0.09F),
                TransformItem.create(R.id.ivSeventhImage, a_2.RIGHT_TO_LEFT, 0.14F),
                TransformItem.create(R.id.ivEighthImage, a_2.RIGHT_TO_LEFT, 0.07F)
            )
            1 -> g_2.a(
                R.layout.fragment_page_second,
                position,
                TransformItem.create(R.id.ivFirstImage, a_2.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, a_2.LEFT_TO_RIGHT, 0.15F),
                TransformItem.create(R.id.ivFifthImage, a_2.LEFT_TO_RIGHT, 0.16F),
                TransformItem.create(R.id.ivThirdImage, a_2.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, a_2.LEFT_TO_RIGHT, 0.04F),
                TransformItem.create(R.id.ivEighthImage, a_2.RIGHT_TO_LEFT, 0.07F)
            )
            2 -> g_2.a(
                R.layout.fragment_page_third,
                position,
                TransformItem.create(R.id.ivFirstImage, a_2.RIGHT_TO_LEFT, 0.04F),
                TransformItem.create(R.id.ivSecondImage, a_2.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivThirdImage, a_2.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivFourthImage, a_2.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivFifthImage, a_2.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivSixthImage, a_2.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivSeventhImage, a_2.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivEighthImage, a_2.LEFT_TO_RIGHT, 0.1F)
            )
            3 -> g_2.a(
                R.layout.fragment_page_fourth,
                position,
                TransformItem.create(R.id.ivFirstImage, a_2.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, a_2.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivThirdImage, a_2.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, a_2.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.ivFifthImage, a_2.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivSixthImage, a_2.RIGHT_TO_LEFT, 0.09F),
                TransformItem.create(R.id.ivSeventhImage, a_2.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivEighthImage, a_2.RIGHT_TO_LEFT, 0.12F)
            )
            else -> throw IllegalArgumentException("Unknown position: $position")
        }
    }
}

/*
 * Hosts a four-page sliding tutorial whose pages are built by the nested PageFactory and tinted
 * with four colours. onAttach must run first, binding the host as the skip listener, and onCreate
 * then fills the colour array. Only after both does provideTutorialOptions read the colours and
 * listener to assemble the tutorial options. A press of the skip button is forwarded to the host
 * through the OnButtonClick interface, and onDetach drops that link.
 */
package app.tutorial

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import business.card.holder.andreyam.ru.R
import com.cleveroad.slidingtutorial.Direction
import com.cleveroad.slidingtutorial.IndicatorOptions
import com.cleveroad.slidingtutorial.PageOptions
import com.cleveroad.slidingtutorial.TransformItem
import com.cleveroad.slidingtutorial.TutorialOptions
import com.cleveroad.slidingtutorial.TutorialPageOptionsProvider
import com.cleveroad.slidingtutorial.TutorialSupportFragment

class CustomTutorialFragment : TutorialSupportFragment() {

    /**
     * Host to notify on skip. Set in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private var listener: OnButtonClick? = null
    /**
     * Page colours, one per page. Stays null until onCreate runs with a context.
     */
    private var colors: IntArray? = null

    private val pageFactory: TutorialPageOptionsProvider = PageFactory

    /**
     * Returns null when there is no context. The page count of 4 must match the four colours and
     * the positions 0 to 3 that PageFactory accepts.
     */
    override fun provideTutorialOptions(): TutorialOptions? = context?.let {
        val builder = newTutorialOptionsBuilder(it)
        builder.setUseAutoRemoveTutorialFragment(true)
        // The !! throws unless onCreate has already filled colors, so this method must not run
        // before onCreate.
        builder.setPagesColors(colors!!)
        builder.setPagesCount(4)
        builder.setTutorialPageProvider(pageFactory)
        val indicatorBuilder = IndicatorOptions.newBuilder(it)
        indicatorBuilder.setElementSizeRes(R.dimen.indicator_size)
        indicatorBuilder.setElementSpacingRes(R.dimen.indicator_spacing)
        indicatorBuilder.setElementColorRes(R.color.transparent_40_white)
        builder.setIndicatorOptions(indicatorBuilder.build())
        builder.setOnSkipClickListener(clickListener)
        builder.build()
    }

    override fun getButtonSkipResId() = R.id.tvSkipCustom
    override fun getIndicatorResId() = R.id.indicatorCustom
    override fun getLayoutResId() = R.layout.custom_tutorial_layout
    override fun getSeparatorResId() = R.id.separatorCustom
    override fun getViewPagerResId() = R.id.viewPagerCustom

    /**
     * The property initializer runs when the fragment is constructed, so it is set before
     * provideTutorialOptions reads it even though it is declared later. With no listener attached,
     * a click does nothing.
     */
    private var clickListener = View.OnClickListener { listener?.onButtonClick() ?: Unit }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Makes implementing OnButtonClick a hard precondition on the host, so a wrong host fails
        // at attach time rather than at the first skip click.
        if (context is OnButtonClick) {
            listener = context
        } else {
            throw RuntimeException("$context must implement onButtonClick")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context no colour can be resolved, so colors stays null.
        if(context == null) return

        // Resolves the colours only once per instance. A later onCreate keeps the array already
        // built.
        if (colors == null) {
            colors = intArrayOf(
                ContextCompat.getColor(context!!, R.color.lime_800),
                ContextCompat.getColor(context!!, R.color.working_header_background),
                ContextCompat.getColor(context!!, R.color.deep_orange_600),
                ContextCompat.getColor(context!!, R.color.blue_600)
            )
        }

        // Normally already set by onAttach. If it is reached, the cast throws unless the activity
        // implements OnButtonClick.
        if (listener == null) {
            listener = activity as OnButtonClick
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Releases the host so the detached fragment holds no reference to it.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewPager keeps this many pages on each side of the current one. With four pages the
        // farthest neighbour is 3 away, so every page stays alive while swiping.
        viewPager.offscreenPageLimit = 4
    }

    interface OnButtonClick {
        fun onButtonClick()
    }

    // Builds each page's layout together with the shift factor and direction of its images
    private object PageFactory : TutorialPageOptionsProvider {
        /**
         * Each page pairs its layout with the images to move. For example, position 1 gives
         * fragment_page_second with six images, not all eight, so the layouts need not share the
         * same ids. Any position outside 0 to 3 throws.
         */
        override fun provide(position: Int): PageOptions = when (position) {
            0 -> PageOptions.create(
                R.layout.fragment_page_first,
                position,
                TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivThirdImage, Direction.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, Direction.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.ivFifthImage, Direction.RIGHT_TO_LEFT, 0.03F),
                TransformItem.create(R.id.ivSixthImage, Direction.RIGHT_TO_LEFT, 0.09F),
                TransformItem.create(R.id.ivSeventhImage, Direction.RIGHT_TO_LEFT, 0.14F),
                TransformItem.create(R.id.ivEighthImage, Direction.RIGHT_TO_LEFT, 0.07F)
            )
            1 -> PageOptions.create(
                R.layout.fragment_page_second,
                position,
                TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, Direction.LEFT_TO_RIGHT, 0.15F),
                TransformItem.create(R.id.ivFifthImage, Direction.LEFT_TO_RIGHT, 0.16F),
                TransformItem.create(R.id.ivThirdImage, Direction.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, Direction.LEFT_TO_RIGHT, 0.04F),
                TransformItem.create(R.id.ivEighthImage, Direction.RIGHT_TO_LEFT, 0.07F)
            )
            2 -> PageOptions.create(
                R.layout.fragment_page_third,
                position,
                TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.04F),
                TransformItem.create(R.id.ivSecondImage, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivThirdImage, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivFourthImage, Direction.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivFifthImage, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivSixthImage, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivSeventhImage, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.ivEighthImage, Direction.LEFT_TO_RIGHT, 0.1F)
            )
            3 -> PageOptions.create(
                R.layout.fragment_page_fourth,
                position,
                TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivThirdImage, Direction.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivFourthImage, Direction.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.ivFifthImage, Direction.RIGHT_TO_LEFT, 0.06F),
                TransformItem.create(R.id.ivSixthImage, Direction.RIGHT_TO_LEFT, 0.09F),
                TransformItem.create(R.id.ivSeventhImage, Direction.LEFT_TO_RIGHT, 0.08F),
                TransformItem.create(R.id.ivEighthImage, Direction.RIGHT_TO_LEFT, 0.12F)
            )
            else -> throw IllegalArgumentException("Unknown position: $position")
        }
    }
}

/*
 * A TabLayout whose setViewPager forwards to setupWithViewPager. That call builds one tab per
 * adapter page and keeps the selected tab and the current page in step.
 */
package business.card.holder.andreyam.ru.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Tab strip of the main screen: one tab per pager page, titled by the adapter's getPageTitle.
 */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {

    fun setViewPager(viewPager: ViewPager) = setupWithViewPager(viewPager)
}

/*
 * Feeds a fixed two-page pager. Each page is a CardImageFragment built from its position, the same
 * path array and the same orientation flag.
 */
package app.cardmove

import androidx.fragment.app.Fragment

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CardPagerAdapter(fm: FragmentManager, private val sourceFileNames: Array<String>, val vertical: Boolean) : FragmentPagerAdapter(fm) {
    override fun getItem(i: Int): Fragment {
        return CardImageFragment.newInstance(i, sourceFileNames, vertical)
    }

    override fun getCount(): Int {
        // Always two pages, so sourceFileNames must hold at least two paths.
        return 2
    }

    override fun getPageTitle(i: Int): CharSequence? {
        // Every page has an empty title.
        return ""
    }
}

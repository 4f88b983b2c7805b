package app.cardmove

import androidx.fragment.app.Fragment

import b.m.a.h_2
import b.m.a.l

class CardPagerAdapter(fm: h_2, private val sourceFileNames: Array<String>, val vertical: Boolean) : l(fm) {
    /**
     * The position is the fragment's index, so sourceFileNames needs an entry for each position.
     */
    override fun c(i: Int): Fragment {
        return CardImageFragment.newInstance(i, sourceFileNames, vertical)
    }

    override fun a(): Int {
        // This is fixed at 2, so positions 0 and 1 are used.
        return 2
    }

    override fun a(i: Int): CharSequence? {
        return ""
    }
}

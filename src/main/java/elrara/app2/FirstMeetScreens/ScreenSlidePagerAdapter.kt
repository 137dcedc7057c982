/*
 * Shows text-only pages in a pager: getItem puts the string array resource id and the page
 * position into a new fragment's arguments, and that fragment's onCreateView reads both back and
 * shows one string in a bare TextView. The page count comes from the constructor, not from the
 * array.
 */
package elrara.app2.FirstMeetScreens

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import elrara.app2.R

/**
 * Plain text pages, one per item of the string array pages.
 */
open class ScreenSlidePagerAdapter(fm: FragmentManager, private val count: Int, private val pages: Int = R.array.firstmeet_pages) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        val page = ScreenSlidePageFragment()
        page.arguments = Bundle()
        page.arguments!!.putInt("pages", pages)
        page.arguments!!.putInt("position", position)
        return page
    }

    override fun getCount(): Int {
        return count
    }
}

class ScreenSlidePageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(context)
        // Positions run from 0 to count - 1, so count must not exceed the array's length or this
        // index throws.
        text.text = resources.getStringArray(arguments!!.getInt("pages"))[arguments!!.getInt("position")]
        return text
    }
}

/*
 * Wraps a ViewPager in a frame so that layouts can declare the pager as one view. adapter forwards
 * reads and writes straight to the inner pager, so it holds no state of its own.
 */
package elrara.app2.Game.ViewPagify

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A frame holding a support ViewPager. The pages are set through adapter; the pager itself is
 * reached through viewPager.
 */
class ViewPagify @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val viewPager = ViewPager(context)

    var adapter: PagerAdapter?
        get() = viewPager.adapter
        set(value) {
            viewPager.adapter = value
        }

    init {
        // Fragment pages are added to their container by its id, so the pager needs one.
        viewPager.id = View.generateViewId()
        // MATCH_PARENT in both directions makes the pager fill the frame exactly.
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

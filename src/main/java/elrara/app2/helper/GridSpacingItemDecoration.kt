/*
 * Gives each grid item offsets from its adapter position: the column is position modulo spanCount,
 * and each column's left and right shares are set so every column loses the same width.
 */
package elrara.app2.helper

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Puts spacing between the items of a grid; with includeEdge also around its outer edges.
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            // With spanCount 3 and spacing 30, left/right are 30/10, 20/20 and 10/30, so the gaps
            // and edges are all 30.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // The same case without edges gives 0/20, 10/10 and 20/0, still 30 between items.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) outRect.top = spacing
        }
    }
}

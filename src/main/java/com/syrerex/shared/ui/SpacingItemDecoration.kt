/*
 * Sets grid item offsets from the item's column so that gaps between columns are equal, optionally
 * with outer edges as wide as the gaps.
 */
package com.syrerex.shared.ui

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view) // item position
        val column =
            position % spanCount // item column

        if (includeEdge) {
            // With spanCount 3 and spacing 30, columns get left/right offsets of 30/10, 20/20 and
            // 10/30, so every gap and both edges are 30.
            outRect.left =
                spacing - column * spacing / spanCount
            outRect.right =
                (column + 1) * spacing / spanCount

            if (position < spanCount) { // top edge
                outRect.top = spacing
            }
            outRect.bottom = spacing // item bottom
        } else {
            // With spanCount 3 and spacing 30, columns get 0/20, 10/10 and 20/0: gaps of 30
            // between columns and none at the edges.
            outRect.left =
                column * spacing / spanCount
            outRect.right =
                spacing - (column + 1) * spacing / spanCount
            // Only rows after the first get a top offset and none get a bottom offset, so space
            // appears only between rows.
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}

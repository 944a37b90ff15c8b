/*
 * Draws a full-width divider drawable under list items and reserves its height as bottom space,
 * skipping items whose view type is in the list, or with invertIgnoreList not in it. The same skip
 * test drives getItemOffsets and onDraw; drawing also needs the next item unskipped and omits the
 * last item unless includeLast is set.
 */
package com.syrerex.shared.ui.cell

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.editorphotoscamera.R
import kotlin.math.roundToInt

class DividerDecoration(
    context: Context,
    orientation: Int,
    private val includeLast: Boolean = false,
    private val viewTypeToIgnore: List<Int> = emptyList(),
    private val invertIgnoreList: Boolean = false
) : DividerItemDecoration(context, orientation) {

    /**
     * Loaded from R.drawable.divider in init; a null drawable throws at construction.
     */
    private val divider: Drawable
    private val bounds = Rect()

    init {
        divider = context.getDrawable(R.drawable.divider) ?: throw IllegalStateException()
    }

    // When inverted, every view type that is not in the list is skipped instead
    private fun shouldSkipItem(parent: RecyclerView, itemPosition: Int): Boolean {
        val adapter = parent.adapter
        // Out-of-range positions, such as NO_POSITION (-1) or position + 1 past the end, and a
        // missing adapter count as not skipped.
        if (itemPosition >= 0 && adapter != null && itemPosition < adapter.itemCount) {
            val viewType = adapter.getItemViewType(itemPosition)
            return if (invertIgnoreList) !viewTypeToIgnore.contains(viewType) else viewTypeToIgnore.contains(viewType)
        } else {
            return false
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (shouldSkipItem(parent, position)) {
            // Non-skipped items always get the space, even the last one when includeLast is false.
            outRect.setEmpty()
        } else {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null) {
            return
        }
        canvas.save()
        val left: Int
        val right: Int
        // With padding clipping, dividers span only the padded width and are clipped to the padded
        // area.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                left,
                parent.paddingTop,
                right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // A divider separates this item from the next, so an item followed by an ignored type
            // keeps its space but draws none.
            if (position != RecyclerView.NO_POSITION &&
                !this.shouldSkipItem(parent, position) &&
                !this.shouldSkipItem(parent, position + 1)
            ) {
                val adapter = parent.adapter
                // A null adapter gives -1, which no position matches.
                if (includeLast || position != (adapter?.itemCount ?: 0) - 1) {
                    parent.getDecoratedBoundsWithMargins(child, bounds)
                    // Adding translationY keeps dividers with animating items; the divider fills
                    // the bottom intrinsicHeight pixels that getItemOffsets reserved.
                    val bottom: Int = bounds.bottom + child.translationY.roundToInt()
                    val top: Int = bottom - divider.intrinsicHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }
        canvas.restore()
    }
}

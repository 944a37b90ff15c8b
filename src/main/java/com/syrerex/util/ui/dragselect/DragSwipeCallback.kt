/*
 * Adapts ItemTouchHelper.Callback to DragCallbacks. Items for which isDraggable is true get up and
 * down drag flags with no swipe directions. Moves and swipes are reported as adapter positions,
 * and clearView reports onDragFinished when the touch helper is done with an item.
 */
package com.syrerex.util.ui.dragselect

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper

/**
 * A null callback makes getMovementFlags return 0 for every item, and the other hooks then do nothing.
 */
open class DragSwipeCallback(private var callback: DragCallbacks?) : ItemTouchHelper.Callback() {

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        callback?.onDragFinished()
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (callback?.isDraggable(viewHolder.adapterPosition) == true)
            // Up/down drag, no swipe
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        else
            0

    override fun onMove(
        source: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        callback?.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
        // Returns true for every move, so ItemTouchHelper always treats the swap as done.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        callback?.onItemSwiped(viewHolder.adapterPosition)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = true
}

package com.syrerex.util.ui.dragselect

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.o

/**
 * A null callback makes e return 0 for every item, and the other hooks then do nothing.
 */
open class DragSwipeCallback(private var callback: DragCallbacks?) : o.d_2() {

    override fun a(recyclerView: RecyclerView, viewHolder: RecyclerView.B) {
        super.a(recyclerView, viewHolder)
        callback?.onDragFinished()
    }

    /**
     * Draggability is decided per adapter position, not per layout position.
     */
    override fun e(recyclerView: RecyclerView, viewHolder: RecyclerView.B): Int =
        if (callback?.isDraggable(viewHolder.absoluteAdapterPosition) == true)
            // Up/down drag, no swipe
            196611
        else
            0

    override fun j(
        source: RecyclerView,
        viewHolder: RecyclerView.B,
        target: RecyclerView.B
    ): Boolean {
        callback?.onItemMoved(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
        // Reports the move as accepted even when the callback is null.
        return true
    }

    override fun k(viewHolder: RecyclerView.B, direction: Int) {
        callback?.onItemSwiped(viewHolder.absoluteAdapterPosition)
    }

    override fun g(): Boolean = true

    override fun h(): Boolean = true
}

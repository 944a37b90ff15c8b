/*
 * Hooks a list owner implements to hear drag reorder, swipe and drag-end events.
 */
package com.syrerex.util.ui.dragselect

interface DragCallbacks {
    fun onDragFinished()
    fun isDraggable(position: Int): Boolean
    fun onItemMoved(fromPosition: Int, toPosition: Int)
    fun onItemSwiped(position: Int)
}

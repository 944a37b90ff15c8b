package com.syrerex.util.ui.dragselect

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Extend this class with your own implementation of the listening for events.
 */
abstract class LongPressSelectListener(
    context: Context,
    protected val rangeListener: RangeSelectionListener?
) : RecyclerView.SimpleOnItemTouchListener() {
    /**
     * Holder under the latest down event. It becomes active only if a long press fires while it is
     * still set.
     */
    var pendingHolder: RecyclerView.ViewHolder? = null
        private set
    protected var activeHolder: RecyclerView.ViewHolder? = null
    /**
     * RecyclerView.NO_POSITION while no selection is active, or if the holder had no adapter
     * position.
     */
    protected var activePosition = RecyclerView.NO_POSITION

    private val gestureDetector: GestureDetector = GestureDetector(
        context, LongPressGestureListener()
    )

    init {
        gestureDetector.setIsLongpressEnabled(true)
    }

    /**
     * Try to make the item located from `event`'s coordinates to be the first one selected.
     */
    fun tryStartSelection(recyclerView: RecyclerView, event: MotionEvent): Boolean {
        // Returns false without changing any state while a selection is already active.
        if (activeHolder != null) {
            return false
        }
        val childView = recyclerView.findChildViewUnder(event.x, event.y) ?: return false
        val holder = recyclerView.findContainingItemView(childView)
        pendingHolder = if (holder == null) null else recyclerView.getChildViewHolder(holder)
        // The detector times the long press from this event. The result is true only if
        // onLongPress has already made a holder active.
        gestureDetector.onTouchEvent(event)
        return activeHolder != null
    }

    inner class LongPressGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onLongPress(event: MotionEvent) {
            // A key drag requires a specified rangeListener
            if (pendingHolder != null && rangeListener != null) {
                activeHolder = pendingHolder
                activePosition = if (activeHolder == null) RecyclerView.NO_POSITION else activeHolder!!.adapterPosition
            }
        }
    }

    /**
     * Cleared on up, so a late long press cannot activate the item from an earlier down.
     */
    fun clearPendingHolder(rangeSelectHandler: RecyclerView.ViewHolder?) {
        pendingHolder = null
    }
}

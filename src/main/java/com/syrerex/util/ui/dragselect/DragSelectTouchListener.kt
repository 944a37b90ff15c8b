/*
 * Lets a long press on a grid item start a drag selection whose range follows the finger, with
 * auto-scrolling near the list's top and bottom edges. onInterceptTouchEvent passes events to the
 * base long-press detection and returns true once it sets activeHolder, so RecyclerView sends the
 * rest of the gesture to onTouchEvent. There, moving onto a new item calls selectRange, which
 * reports the span from the pressed item to that item. A main-thread runnable scrolls every 16 ms
 * while the finger is in a 64 dp edge zone.
 */
package com.syrerex.util.ui.dragselect

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.imageutil.dpToPx

class DragSelectTouchListener(context: Context, listener: RangeSelectionListener?) :
    LongPressSelectListener(context, listener), RecyclerView.OnItemTouchListener {

    private var lastHolder: RecyclerView.ViewHolder? = null
    private var lastPosition: Int? = null
    private val hitRect = Rect()
    /**
     * Rebuilt by each selectRange for positions low to high. A position with no laid-out holder is
     * stored as null.
     */
    private val selectedHolders = mutableListOf<RecyclerView.ViewHolder?>()

    private val scrollZoneSize = dpToPx(64)
    private val handler = Handler(Looper.getMainLooper())
    private val autoScrollRunnable = AutoScrollRunnable()
    private var topScrollEnd = 0
    private var bottomScrollStart = 0
    private var viewHeight = 0
    private var scrollingUp = false
    private var scrollingDown = false
    private var scrollSpeed = 0
    private var recyclerView: RecyclerView? = null

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * Up or cancel ends the selection, resetting all state and stopping auto-scroll, so the next
     * long press starts fresh.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_POINTER_UP ||
            e.action == MotionEvent.ACTION_CANCEL) {
            activeHolder = null
            activePosition = RecyclerView.NO_POSITION
            super.clearPendingHolder(null)
            lastHolder = null
            lastPosition = null
            selectedHolders.clear()
            handler.removeCallbacks(autoScrollRunnable)
            scrollingUp = false
            scrollingDown = false
        } else if (activeHolder != null) {
            // True while the finger stays inside the item that ended the last range, so moves
            // within one item report nothing new.
            val skipSelectRange = lastHolder?.let { last ->
                last.itemView.getHitRect(hitRect)
                hitRect.contains(
                    e.x.toInt(),
                    e.y.toInt()
                )
            } == true
            if (!skipSelectRange && activeHolder != null) {
                // Seeding lastHolder with the pressed item means a range is first reported only
                // when the finger reaches a different item.
                if (activeHolder != null && lastHolder == null) {
                    lastHolder = activeHolder
                }
                val child = rv.findChildViewUnder(e.x, e.y)
                if (child != null) {
                    val holder = rv.getChildViewHolder(child)
                    if (lastHolder == null && holder != null && activeHolder != null && (holder.adapterPosition != activeHolder!!.adapterPosition)) {
                        selectRange(rv, holder)
                    } else if (lastHolder != null && holder != null && holder.adapterPosition != lastHolder!!.adapterPosition) {
                        selectRange(rv, holder)
                    }
                }
            }
        }
        // Auto-scroll while the finger is inside the top or bottom edge zone
        if (e.action == MotionEvent.ACTION_MOVE) {
            val y = e.y
            if (y >= 0 && y <= topScrollEnd) {
                scrollingDown = false
                if (!scrollingUp) {
                    scrollingUp = true
                    handler.removeCallbacks(autoScrollRunnable)
                    handler.postDelayed(autoScrollRunnable, 16)
                }
                // Deeper into the zone scrolls faster: with a 128 px zone and y = 28, speed is
                // (128 - 28) / 2 = 50 px per tick.
                scrollSpeed = (topScrollEnd - 0 - (y - 0)).toInt() / 2
            } else if (y >= bottomScrollStart && y <= viewHeight) {
                scrollingUp = false
                if (!scrollingDown) {
                    scrollingDown = true
                    handler.removeCallbacks(autoScrollRunnable)
                    handler.postDelayed(autoScrollRunnable, 16)
                }
                // This reduces to (y - bottomScrollStart) / 2. With viewHeight 1000,
                // bottomScrollStart 872 and y = 972, the list scrolls down 50 px per tick.
                scrollSpeed = (y + viewHeight - (bottomScrollStart + viewHeight)).toInt() / 2
            } else if (scrollingUp || scrollingDown) {
                handler.removeCallbacks(autoScrollRunnable)
                scrollingUp = false
                scrollingDown = false
            }
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_POINTER_UP) {
            activeHolder = null
            activePosition = RecyclerView.NO_POSITION
            super.clearPendingHolder(null)
            lastHolder = null
            lastPosition = null
            selectedHolders.clear()
            return false
        }
        super.tryStartSelection(rv, e)
        recyclerView = rv
        topScrollEnd = 0 + scrollZoneSize
        bottomScrollStart = rv.measuredHeight - scrollZoneSize - 0
        viewHeight = 0 + rv.measuredHeight
        return activeHolder != null
    }

    private fun selectRange(view: RecyclerView, holder: RecyclerView.ViewHolder) {
        val layoutManager = view.layoutManager
        if (layoutManager is GridLayoutManager || layoutManager is StaggeredGridLayoutManager) {
            // Positions are ordered so that low ≤ high: pressing 7 and dragging to 3 reports 3 to
            // 7. Layouts other than the two grids report nothing but still update lastHolder.
            var low = activePosition
            var high: Int = holder.adapterPosition
            if (low > high) {
                val buffer = low
                low = high
                high = buffer
            }
            // The first report anchors on high. Later reports anchor on the position the finger
            // last left.
            val anchor = if (lastPosition == null) high else lastPosition!!
            selectedHolders.clear()
            for (i in low..high) {
                selectedHolders.add(view.findViewHolderForAdapterPosition(i))
            }
            rangeListener?.onRangeSelected(view, low, high, anchor)
        }
        lastHolder = holder
        lastPosition = holder.adapterPosition
    }

    private inner class AutoScrollRunnable : Runnable {
        /**
         * Reposts itself only while a direction flag is set, so clearing both flags ends the loop.
         * scrollSpeed is read fresh on each tick.
         */
        override fun run() {
            if (scrollingUp) {
                recyclerView?.scrollBy(0, -scrollSpeed)
                handler.postDelayed(this, 16)
            } else if (scrollingDown) {
                recyclerView?.scrollBy(0, scrollSpeed)
                handler.postDelayed(this, 16)
            }
        }
    }
}

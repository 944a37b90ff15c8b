/*
 * Extends the Material bottom-sheet behavior so that turning dragging off also cuts the sheet off
 * from touch and nested-scroll events. Each override forwards to the base class only while the
 * local draggable flag is true, and otherwise returns false or does nothing. The flag starts true
 * and changes only through setDraggable, which updates both this copy and the base setting.
 */
package com.syrerex.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

open class PhotoRoomBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    private var draggable: Boolean = true

    constructor() : super()

    /**
     * CoordinatorLayout uses this two-argument constructor when the behavior is named in a layout
     * attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
        super.setDraggable(draggable)
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return if (draggable) super.onInterceptTouchEvent(parent, child, event) else false
    }

    override fun onTouchEvent(
        parent: CoordinatorLayout,
        child: V,
        event: MotionEvent
    ): Boolean {
        return if (draggable) super.onTouchEvent(parent, child, event) else false
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Skipping super leaves consumed untouched, so the nested scrolling child keeps all of dx
        // and dy.
        if (draggable) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return if (draggable) {
            super.onStartNestedScroll(
                coordinatorLayout, child, directTargetChild, target, axes,
                type
            )
        } else {
            // Declining here means this behavior is not sent the later nested-scroll callbacks for
            // that scroll.
            false
        }
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return if (draggable) {
            super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
        } else {
            false
        }
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        type: Int
    ) {
        if (draggable) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type)
        }
    }
}

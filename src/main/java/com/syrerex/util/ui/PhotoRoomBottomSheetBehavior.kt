package com.syrerex.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Bottom sheet behavior whose touch handling can be switched off. While draggable is false, every
 * override below either returns false or skips super, so the base class never sees the gesture.
 */
open class PhotoRoomBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    /**
     * Starts as true, so the sheet acts like the base class until setDraggable(false) is called.
     */
    private var draggable: Boolean = true

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Applies from the next callback on. Anything already passed to super is not undone.
     */
    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
    }

    override fun j(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        return if (draggable) super.j(parent, child, event) else false
    }

    override fun A(
        parent: CoordinatorLayout,
        child: V,
        event: MotionEvent
    ): Boolean {
        return if (draggable) super.A(parent, child, event) else false
    }

    override fun p(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        if (draggable) {
            // consumed is left as it was when not draggable.
            super.p(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }

    override fun x(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return if (draggable) {
            super.x(
                coordinatorLayout, child, directTargetChild, target, axes,
                type
            )
        } else {
            false
        }
    }

    override fun n(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return if (draggable) {
            super.n(coordinatorLayout, child, target, velocityX, velocityY)
        } else {
            false
        }
    }

    override fun z(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        type: Int
    ) {
        if (draggable) {
            super.z(coordinatorLayout, child, target, type)
        }
    }
}

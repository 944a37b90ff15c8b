/*
 * A ViewPager whose touch paging can be switched off. When swipeEnabled is false, both touch hooks
 * return false, so the pager neither intercepts touches meant for its children nor consumes its
 * own.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class PhotoRoomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * Defaults to true, so the pager behaves like a plain ViewPager until swiping is disabled.
     */
    private var swipeEnabled = true

    fun setSwipeEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }
}

/*
 * Intercepts touches on the batch list while a page is loading, rendering or exporting, so the
 * items don't receive them.
 */
package com.syrerex.features.template_edit.ui

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class BatchTouchInterceptListener(
   private val activity: BatchModeActivity
) : RecyclerView.SimpleOnItemTouchListener() {
   override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
      return activity.loadingPage || activity.rendering || activity.exporting
   }
}

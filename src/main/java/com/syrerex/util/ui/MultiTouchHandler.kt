/*
 * Turns one- and two-finger touches into changes of a caller-owned Matrix and reports taps through
 * a GestureDetector. A down stores the finger's scaled position in startPoints. A move reads the
 * fingers into currentPoints, maps old points to new with setPolyToPoly, appends that onto the
 * matrix and makes the new points the next start. An up drops the lifted finger's start point.
 * pointerCount persists across calls, so every event of a gesture must pass through dispatchTouch
 * in order.
 */
package com.syrerex.util.ui

import android.content.Context
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.ObjectCategory
import timber.log.Timber

class MultiTouchHandler(context: Context, onSingleTap: (MotionEvent, Boolean) -> Unit) {

    private val startPoints = FloatArray(4)
    private val currentPoints = FloatArray(4)
    var pointerCount = 0
        private set
    private var downTime = 0L
    private val gestureDetector = GestureDetector(context, TapGestureListener(onSingleTap))

    val touchDuration get() = System.currentTimeMillis() - downTime

    fun dispatchTouch(
        event: MotionEvent,
        concept: Concept?,
        scale: Float,
        matrix: Matrix,
        allowMultiMove: Boolean = true,
        onPointerMove: ((MotionEvent, Int) -> Unit)? = null
    ) {
        var loopIndex = 0
        // The detector sees every event before the early returns, so taps still arrive for a null
        // or watermark concept, or with three fingers down.
        gestureDetector.onTouchEvent(event)
        if (event.pointerCount > 2) {
            return
        }
        if (pointerCount > 2) {
            Timber.d("Too many pointers ($pointerCount)")
            return
        }
        if (concept == null || concept.label == ObjectCategory.WATERMARK) {
            return
        }
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis()
                }
                startPoints[index * 2] = event.getX(index) * scale
                startPoints[index * 2 + 1] = event.getY(index) * scale
                pointerCount++
            }
            MotionEvent.ACTION_MOVE -> {
                // With one finger and a callback, the callback handles the move and the matrix
                // stays untouched. With two fingers the callback is told, and the matrix still
                // moves unless allowMultiMove is false.
                if (pointerCount == 1 && onPointerMove != null) {
                    onPointerMove.invoke(event, pointerCount)
                    return
                } else if (pointerCount > 1 && onPointerMove != null) {
                    onPointerMove.invoke(event, pointerCount)
                }
                if (pointerCount > 1 && !allowMultiMove) {
                    return
                }

                try {
                    loopIndex = 0
                    val maxCount = event.pointerCount.coerceAtLeast(pointerCount)
                    if (maxCount > 0) do {
                        currentPoints[loopIndex * 2] = event.getX(loopIndex) * scale
                        currentPoints[loopIndex * 2 + 1] = event.getY(loopIndex) * scale
                        loopIndex++
                    } while (loopIndex < maxCount)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().apply {
                        setCustomKey("loopIndex", loopIndex)
                        setCustomKey("event.pointerCount", event.pointerCount)
                        setCustomKey("count", pointerCount)
                        recordException(e)
                    }
                }

                val drag = Matrix()
                // One point yields a translation, and two add rotation and uniform scale. Example:
                // with scale 2, a finger moving from (10,20) to (15,20) gives start (20,40) and
                // current (30,40), so a 10-unit x shift is applied after the existing transform.
                drag.setPolyToPoly(startPoints, 0, currentPoints, 0, pointerCount)
                matrix.postConcat(drag)
                // Without this copy the next move would reapply the whole motion since the down
                // instead of only the new delta.
                currentPoints.copyInto(startPoints, 0, 0, currentPoints.size)
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pointerCount == 1 && onPointerMove != null) {
                    onPointerMove.invoke(event, pointerCount)
                    pointerCount--
                    return
                }

                // Shifts later pairs down over the lifted finger's pair. With two fingers and
                // index 0 lifting, pair 1 moves into slot 0.
                for (i in (index + 1)..(pointerCount - 1)) {
                    startPoints[(i - 1) * 2] = startPoints[i * 2]
                    startPoints[(i - 1) * 2 + 1] = startPoints[i * 2 + 1]
                }
                pointerCount--
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    pointerCount = 0
                }
                if (pointerCount == 0) {
                    downTime = 0L
                }
            }
        }
    }

    class TapGestureListener(
        private val tapCallback: (confirmed: MotionEvent, doubleTap: Boolean) -> Unit
    ) :
        GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapCallback(e, false)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            tapCallback(e, true)
            return true
        }
    }
}

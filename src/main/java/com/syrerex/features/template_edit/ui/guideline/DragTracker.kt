/*
 * Turns single-finger move events into new positions for a dragged concept. begin records the
 * first touch and copies the concept's transform. handleDrag maps each later touch into that
 * transform's space, captures a grab offset on the first move and reports each new position
 * through the callback. ACTION_UP clears the grab offset so the next move captures a new one.
 */
package com.syrerex.features.template_edit.ui.guideline

import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import com.syrerex.features.home.data.getRotationDegrees
import com.syrerex.features.template_edit.data.concept.Concept
import util.log.Logger

class DragTracker() {
    private var startX = 0f
    private var startY = 0f
    /**
     * -1 on both axes means no grab offset has been captured since begin or the last ACTION_UP.
     */
    private var grabOffsetX = -1f
    private var grabOffsetY = -1f
    private var startMatrix = Matrix()

    fun begin(concept: Concept?, touch: PointF) {
        grabOffsetX = -1f
        grabOffsetY = -1f
        startX = touch.x
        startY = touch.y

        startMatrix = Matrix()
        startMatrix.set(concept?.transform)
    }

    /**
     * Touches are scaled by downSampleAmount before mapping. Example: a first mapped move at
     * (110,105) from start (100,100) gives offset (10,5) and position (100,100). A later move to
     * (130,120) then gives (120,115).
     */
    fun handleDrag(event: MotionEvent, downSampleAmount: Float, pointCount: Int, newPosition: (PointF) -> Unit) {
        if (pointCount > 1) return
        val touchX = event.x * downSampleAmount
        val touchY = event.y * downSampleAmount

        // map the touch point into the space of the starting transform
        val matrix = Matrix()
        matrix.postConcat(startMatrix)
        val rotation = matrix.getRotationDegrees().toFloat()
        matrix.postRotate(rotation)

        val inverse = Matrix()
        val touchPoints = floatArrayOf(touchX, touchY)
        // If the matrix cannot be inverted, the scaled touch is used unmapped.
        if (matrix.invert(inverse)) {
            inverse.mapPoints(touchPoints)
        } else {
            // Can't invert matrix
            Logger.log("Could not invert matrix")
        }
        val relativeX = touchPoints[0]
        val relativeY = touchPoints[1]

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // remember the offset from the start point on the first move so the
                // element keeps its position relative to the finger while dragging
                if (grabOffsetX == -1f && grabOffsetY == -1f) {
                    grabOffsetX = relativeX - startX
                    grabOffsetY = relativeY - startY
                }

                val newX = relativeX - grabOffsetX
                val newY = relativeY - grabOffsetY

                val newPoint = PointF(newX, newY)
                newPosition(newPoint)
                startX = newX
                startY = newY
            }

            MotionEvent.ACTION_UP -> {
                grabOffsetX = -1f
                grabOffsetY = -1f
            }
        }
    }
}

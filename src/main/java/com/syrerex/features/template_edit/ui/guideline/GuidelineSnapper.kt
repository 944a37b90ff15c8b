/*
 * Adjusts a proposed transform for one concept so that its center, bounding-box edges and rotation
 * stick to the canvas middle, the canvas sides and multiples of 90 degrees. It also appends
 * matching guidelines to the caller's list. reset picks the concept and clears the sticky flags,
 * and snapToGuidelines is then called once per frame with the previous and proposed matrices. Each
 * snapped flag carries over between calls, so a snap keeps holding while per-frame movement stays
 * under a threshold and releases on a faster frame. Translations are gathered in a separate matrix
 * and post-concatenated onto a copy of the proposed transform, and the rotation snap is applied
 * after that.
 */
package com.syrerex.features.template_edit.ui.guideline

import android.graphics.Matrix
import android.util.Size
import com.syrerex.features.home.data.getCenter
import com.syrerex.features.home.data.getRotationDegrees
import com.syrerex.features.home.data.getTransformedBounds
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Guideline
import com.syrerex.models.ObjectCategory
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * Snaps a concept's transform to the canvas center, edges and right angles
 */
class GuidelineSnapper() {
    /**
     * Set only by reset. While it is null, snapToGuidelines returns the proposed matrix untouched
     * and adds no guidelines.
     */
    private var layer: Concept? = null

    // whether translation was previously snapped
    private var snappedX = false
    private var snappedY = false

    // whether rotation was previously snapped
    private var snappedRotation = false

    // whether each edge was previously snapped
    private var snappedLeft = false
    private var snappedTop = false
    private var snappedRight = false
    private var snappedBottom = false

    // whether rotation has been locked due to snapping
    private var rotationLocked = false

    // what translation offsets we applied
    private var offsetX = 0f
    private var offsetY = 0f

    // what edge offsets we applied
    private var leftDelta = 0f
    private var topDelta = 0f
    private var rightDelta = 0f
    private var bottomDelta = 0f

    // what rotation we applied
    private var rotationDelta = 0f

    /**
     * Offsets and deltas are not cleared, since each is reassigned before it is read. Clearing
     * rotationLocked means a newly chosen concept starts without a lock.
     */
    fun reset(concept: Concept?) {
        this.layer = concept
        snappedX = false
        snappedY = false
        snappedRotation = false
        snappedLeft = false
        snappedTop = false
        snappedRight = false
        snappedBottom = false
        rotationLocked = false
    }

    /**
     * Attempt to snap to guidelines
     * @param lastMatrix: previous transform
     * @param newMatrix: new transform
     * @param canvasSize
     * @param guidelines: matched guidelines
     */
    fun snapToGuidelines(
        lastMatrix: Matrix,
        newMatrix: Matrix,
        canvasSize: Size,
        lockRotation: Boolean,
        guidelines: ArrayList<Guideline>
    ): Matrix {
        // The copy leaves the caller's newMatrix unmodified, but the early return below hands back
        // newMatrix itself.
        val transform = Matrix(newMatrix)
        val concept = layer ?: return newMatrix

        // Integer halves of the canvas size, so a width of 1001 gives 500.
        val canvasCenterX = canvasSize.width / 2
        val canvasCenterY = canvasSize.height / 2

        val sWidth = concept.sourceSize.width
        val sHeight = concept.sourceSize.height

        // calculate the transformed location of the last frame
        val lastBox = concept.pixelBox.getTransformedBounds(lastMatrix, sWidth, sHeight)
        val lastCenter = lastBox.getCenter()
        val lastRotation = lastMatrix.getRotationDegrees().toFloat()

        // calculate the transformed location of the current frame
        val newBox = concept.pixelBox.getTransformedBounds(newMatrix, sWidth, sHeight)

        val newRotation = newMatrix.getRotationDegrees().toFloat()
        val newCenter = newBox.getCenter()
        val snappedMatrix = Matrix()

        // distance to snap vertical/horizontal center to
        val centerEpsilon = (canvasSize.height + canvasSize.width) / 2f * 0.004f

        // maximum movement since the last frame for a snap to apply
        val snapEpsilon = (canvasSize.height + canvasSize.width) / 2f * 0.003f

        // difference between x/y and last frame movement
        val diffCenterX = kotlin.math.abs(newCenter.x - canvasCenterX)
        val diffCenterY = kotlin.math.abs(newCenter.y - canvasCenterY)
        val movementX = kotlin.math.abs(newCenter.x - lastCenter.x)
        val movementY = kotlin.math.abs(newCenter.y - lastCenter.y)

        // Snaps when the center is near the canvas center or was already snapped, but only if it
        // moved less than snapEpsilon since the last frame. A held snap keeps pulling back to the
        // center however far away the proposed center is, until one fast frame releases it.
        // Example: a center x of 497 on a 1000-wide canvas that moved 2 px gets offsetX 3.
        if ((diffCenterX < centerEpsilon || snappedX) && movementX < snapEpsilon) {
            // snap center x to halfway
            snappedX = true
            offsetX = canvasCenterX - newCenter.x
            snappedMatrix.postTranslate(offsetX, 0f)
            guidelines.add(Guideline(Guideline.Orientation.VERTICAL, 0.5f, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedX = false
            // If the center is within twice the tolerance but moving fast, the guideline is shown
            // without moving the concept.
            if (diffCenterX < centerEpsilon * 2f && movementX > snapEpsilon) {
                guidelines.add(Guideline(Guideline.Orientation.VERTICAL, 0.5f, Guideline.StrokeStyle.PLAIN))
            }
        }

        if ((diffCenterY < centerEpsilon || snappedY) && movementY < snapEpsilon) {
            // snap center y to halfway
            snappedY = true
            offsetY = canvasCenterY - newCenter.y
            snappedMatrix.postTranslate(0f, offsetY)
            guidelines.add(Guideline(Guideline.Orientation.HORIZONTAL, 0.5f, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedY = false
            if (diffCenterY < 2f * centerEpsilon && movementY > snapEpsilon) {
                guidelines.add(Guideline(Guideline.Orientation.HORIZONTAL, 0.5f, Guideline.StrokeStyle.PLAIN))
            }
        }

        // special case: if we are a text concept, avoid snapping edges to exactly the canvas edge
        val padding = if (concept.label == ObjectCategory.TEXT) {
            (canvasSize.height + canvasSize.width) / 2 * 0.05f
        } else {
            0f
        }

        // Guideline positions are fractions of the canvas size. Text padding for 1000x2000 is 1500
        // * 0.05 = 75, taken from an Int-halved sum, so the left line sits at 0.075 and the right
        // at 0.925.
        val leftGuideline = padding / canvasSize.width
        val topGuideline = padding / canvasSize.height
        val rightGuideline = (canvasSize.width - padding) / canvasSize.width
        val bottomGuideline = (canvasSize.height - padding) / canvasSize.height

        // calculate snap targets and edge snapping
        val snapLeftTarget = 0 + padding
        val snapLeftMinEpsilon = snapLeftTarget - centerEpsilon
        val snapLeftMaxEpsilon = snapLeftTarget + centerEpsilon
        val leftMovedSlowly = kotlin.math.abs(newBox.left - lastBox.left) < snapEpsilon

        // Uses the same sticky rule as the center: the edge is inside the band around the target
        // or already snapped, and the left edge moved less than snapEpsilon.
        if (((snapLeftMinEpsilon <= newBox.left && newBox.left <= snapLeftMaxEpsilon) || snappedLeft) && leftMovedSlowly) {
            // snap left edge of bounding box to left
            snappedLeft = true
            leftDelta = snapLeftTarget - newBox.left

            // snappedRight still holds the previous call's result here. The shift is skipped when
            // it was set, or when a held snap has drifted beyond the band, but the guideline is
            // still added.
            if (!snappedRight && -centerEpsilon <= leftDelta && leftDelta <= centerEpsilon) {
                snappedMatrix.postTranslate(leftDelta, 0f)
            }

            guidelines.add(Guideline(Guideline.Orientation.VERTICAL, leftGuideline, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedLeft = false
        }

        val snapTopTarget = 0 + padding
        val snapTopMinEpsilon = snapTopTarget - centerEpsilon
        val snapTopMaxEpsilon = snapTopTarget + centerEpsilon
        val topMovedSlowly = kotlin.math.abs(newBox.top - lastBox.top) < snapEpsilon
        if (((snapTopMinEpsilon <= newBox.top && newBox.top <= snapTopMaxEpsilon) || snappedTop) && topMovedSlowly) {
            // snap top edge of bounding box to top
            snappedTop = true
            topDelta = snapTopTarget - newBox.top

            // As with the left edge, snappedBottom here is from the previous call.
            if (!snappedBottom && -centerEpsilon <= topDelta && topDelta <= centerEpsilon) {
                snappedMatrix.postTranslate(0f, topDelta)
            }

            guidelines.add(Guideline(Guideline.Orientation.HORIZONTAL, topGuideline, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedTop = false
        }
        // calculate snap targets and edge snapping
        val snapRightTarget = canvasSize.width - padding
        val snapRightMinEpsilon = snapRightTarget - centerEpsilon
        val snapRightMaxEpsilon = snapRightTarget + centerEpsilon
        val rightMovedSlowly = kotlin.math.abs(newBox.right - lastBox.right) < snapEpsilon
        if (((snapRightMinEpsilon <= newBox.right && newBox.right <= snapRightMaxEpsilon) || snappedRight) && rightMovedSlowly) {
            // snap right edge of bounding box to right
            snappedRight = true
            rightDelta = canvasSize.width - padding - newBox.right

            // snappedLeft already holds this call's result, so the right translation never applies
            // in a frame where the left edge snapped.
            if (!snappedLeft && -centerEpsilon <= rightDelta && rightDelta <= centerEpsilon) {
                snappedMatrix.postTranslate(rightDelta, 0f)
            }

            guidelines.add(Guideline(Guideline.Orientation.VERTICAL, rightGuideline, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedRight = false
        }

        val snapBottomTarget = canvasSize.height - padding
        val snapBottomMinEpsilon = snapBottomTarget - centerEpsilon
        val snapBottomMaxEpsilon = snapBottomTarget + centerEpsilon
        val bottomMovedSlowly = kotlin.math.abs(newBox.bottom - lastBox.bottom) < snapEpsilon
        if (((snapBottomMinEpsilon <= newBox.bottom && newBox.bottom <= snapBottomMaxEpsilon) || snappedBottom) && bottomMovedSlowly) {
            // snap bottom edge of bounding box to bottom
            snappedBottom = true
            bottomDelta = canvasSize.height - padding - newBox.bottom

            // snappedTop is this call's result, so a top snap in the same frame suppresses the
            // bottom translation.
            if (!snappedTop && -centerEpsilon <= bottomDelta && bottomDelta <= centerEpsilon) {
                snappedMatrix.postTranslate(0f, bottomDelta)
            }

            guidelines.add(Guideline(Guideline.Orientation.HORIZONTAL, bottomGuideline, Guideline.StrokeStyle.PLAIN))
        } else {
            snappedBottom = false
        }

        // apply snap movements
        transform.postConcat(snappedMatrix)

        // calculate rotation snapping

        // rotation change since the last frame
        val diffRotation = kotlin.math.abs(kotlin.math.abs(lastRotation) - kotlin.math.abs(newRotation))

        // Entered within 0.75 degrees of 0, 90, -90 or ±180, or whenever the previous call snapped
        // rotation.
        if ((-0.75f <= newRotation && newRotation <= 0.75f) ||
            (90f - 0.75f <= newRotation && newRotation <= 90f + 0.75f) ||
            (-90f - 0.75f <= newRotation && newRotation <= -90f + 0.75f) ||
            (180 - 0.75f <= newRotation) ||
            (newRotation <= -180 + 0.75f) ||
            (snappedRotation)
        ) {
            // A change of 0.75 degrees or more in one frame breaks the rotation snap.
            if (diffRotation < 0.75f) {
                var normalizedNewRotation = newRotation
                if (normalizedNewRotation < -0.75f) {
                    // Angles below -0.75 are moved into the positive range so the modulo works on
                    // non-negative values; for example, -89.6 becomes 270.4.
                    normalizedNewRotation += 360
                }

                snappedRotation = true
                // Offset from the nearest multiple of 90, in the range [-0.75, 89.25). For
                // example, 90.5 gives 91.25 % 90 - 0.75 = 0.5, 270.4 gives 0.4, and -0.5, left
                // unshifted, gives -0.5.
                rotationDelta = (normalizedNewRotation + 0.75f) % 90 - 0.75f
                // Rotates about the center of the unsnapped box, even though the translation snap
                // has already been applied to transform.
                transform.postRotate(rotationDelta, newCenter.x, newCenter.y)

                // Once lockRotation is passed, rotationLocked stays true until clearRotationLock
                // or reset. Here it only decides whether the dashed axis guideline is added.
                if (lockRotation || rotationLocked) {
                    rotationLocked = true
                    // Rounds the angle's share of 90 within a half turn. For example, 89.5 gives
                    // 0.99, which rounds to 1 and yields a vertical line, while 0.3 gives 0 and
                    // 179.5 gives 2, both horizontal. The line passes through the center,
                    // expressed as a canvas fraction.
                    if (kotlin.math.abs(((newRotation % 180) / 90f).roundToInt()) == 1) {
                        // snapped to vertical axis
                        guidelines.add(
                            Guideline(
                                Guideline.Orientation.VERTICAL,
                                newCenter.x / canvasSize.width,
                                Guideline.StrokeStyle.DASH
                            )
                        )
                    } else {
                        // snapped to horizontal axis
                        guidelines.add(
                            Guideline(
                                Guideline.Orientation.HORIZONTAL,
                                newCenter.y / canvasSize.height,
                                Guideline.StrokeStyle.DASH
                            )
                        )
                    }
                }
            } else {
                snappedRotation = false
            }
        }

        // When nothing snapped, this copy holds the same values as newMatrix.
        return transform
    }

    /**
     * Clear any consequent rotation locks.
     */
    fun clearRotationLock() {
        // Leaves the other snap flags set; only reset clears them.
        rotationLocked = false
    }
}

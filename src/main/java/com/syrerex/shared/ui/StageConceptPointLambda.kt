/*
 * Rotates an incoming point by the current concept's rotation, passes it to the setter of the
 * stage's last input point, then notifies the concept's preview listeners and refreshes the stage;
 * without a current concept nothing happens.
 */
package com.syrerex.shared.ui

import android.graphics.PointF

import com.syrerex.features.home.data.getRotationDegrees

import kotlin.math.cos
import kotlin.math.sin

internal class StageConceptPointLambda(
    private val stage: Stage
) : Function1<PointF, Unit> {
    override fun invoke(point: PointF) {
        stage.currentConcept?.let { concept ->
            val rotationRadian = Math.toRadians(concept.transform.getRotationDegrees())

            // This is a standard 2D rotation: at 90°, (1, 0) becomes (0, 1).
            val rx = cos(rotationRadian)
            val ry = sin(rotationRadian)

            // Rotates the point into the concept's orientation.
            val x = rx * point.x - ry * point.y
            val y = ry * point.x + rx * point.y

            val oldPoint = stage.lastInputPoint

            // If there is no last input point or it has no setter, the point is dropped, but the
            // listeners are still notified and the stage still refreshed.
            oldPoint?.setter?.invoke(PointF(x.toFloat(), y.toFloat()))

            concept.notifyPreviewListeners()

            stage.refresh()
        }

    }
}

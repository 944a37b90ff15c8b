/*
 * Draws a closed outline through points given in a source image's coordinates, scaled to the
 * view's current size. setPoints replaces the points and redraws; markDirty stops the outline from
 * being drawn until the next setPoints.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Size
import android.view.View
import app.imageutil.dpToPx
import com.syrerex.editorphotoscamera.R

class BoundingBoxView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val points = ArrayList<PointF>()
    private var sourceSize: Size? = null
    private var dirty = false

    private val path = Path()
    private val paint = Paint().apply {
        color = context.getColor(R.color.blue)
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = 2.0f.dpToPx()
        pathEffect = CornerPathEffect(2.0f.dpToPx())
    }

    private var scaleX = 1F
    private var scaleY = 1F

    fun markDirty() {
        if (dirty) {
            return
        }
        dirty = true
        invalidate()
    }

    fun setPoints(points: List<PointF>, sourceSize: Size) {
        dirty = false
        this.points.clear()
        this.points.addAll(points)
        this.sourceSize = sourceSize
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null || dirty) {
            return
        }
        // The scale is recomputed on each draw, so the box follows view resizes; e.g. a 1000x500
        // source in a 500x250 view gives 0.5, mapping (200, 100) to (100, 50).
        sourceSize?.let { size ->
            scaleX = width.toFloat() / size.width
            scaleY = height.toFloat() / size.height
        }
        path.reset()
        // The first point starts the contour and each later point adds an edge; with no points the
        // path stays empty and nothing is drawn.
        points.forEachIndexed { index, point ->
            if (index == 0) {
                path.moveTo(point.x * scaleX, point.y * scaleY)
            } else {
                path.lineTo(point.x * scaleX, point.y * scaleY)
            }
        }
        path.close()
        canvas.drawPath(path, paint)
    }

}

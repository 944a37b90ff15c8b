/*
 * Draws guideline strokes over the view, one straight line per Guideline spanning the full width
 * or height. Each line sits at a position given as a fraction of the view size: value times height
 * for horizontal lines, value times width for vertical ones. setGuidelines copies the list and
 * requests a redraw. onDraw then reuses one Paint and one Path for every line, switching the path
 * effect and clearing the path before each stroke.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.imageutil.dpToPx
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.Guideline
import com.syrerex.models.Guideline.Orientation as GuideLineType
import com.syrerex.models.Guideline.StrokeStyle as Stroke

class GuidelinesView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val guidelines: ArrayList<Guideline> = ArrayList()
    private val paint = Paint()
    /**
     * Rounds the joins of solid strokes; it is also the paint's starting effect.
     */
    private val cornerEffect = CornerPathEffect(dpToPx(2f))
    /**
     * Alternates 4dp of line with 4dp of gap, starting at phase 0.
     */
    private val dashEffect = DashPathEffect(floatArrayOf(dpToPx(4f), dpToPx(4f)), 0f)
    private val path = Path()

    init {
        paint.color = context.getColor(R.color.blue)
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.strokeWidth = dpToPx(2f)
        paint.pathEffect = cornerEffect
    }

    fun setGuidelines(guidelines: List<Guideline>) {
        // This is an element-wise list comparison, so passing equal contents skips both the copy
        // and the redraw.
        if (this.guidelines == guidelines) return

        // The view keeps its own copy, so later changes to the caller's list are not drawn until
        // setGuidelines is called again.
        this.guidelines.clear()
        this.guidelines.addAll(guidelines)

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // A zero size would make the edge offsets below divide by zero.
        if (canvas == null || width == 0 || height == 0) return

        for (guideline in guidelines) {
            // The paint is shared by every line, so the effect must be set on each pass or the
            // previous line's style would carry over.
            paint.pathEffect = when (guideline.stroke) {
                Stroke.PLAIN -> cornerEffect
                Stroke.DASH -> dashEffect
            }
            // Without the reset, each drawPath would also redraw every earlier line.
            path.reset()

            when (guideline.type) {
                GuideLineType.HORIZONTAL -> {
                    // Guidelines on the edges are moved 1dp inwards so they stay visible
                    val guideY = when (guideline.value) {
                        // For example, with 1dp as 3px and a height of 600, a value of 0 becomes
                        // 3/600, so the line is drawn at y = 3.
                        0f -> dpToPx(1f) / height
                        1f -> (height - dpToPx(1f)) / height
                        else -> guideline.value
                    }
                    path.moveTo(width * 0f, height * guideY)
                    path.lineTo(width * 1f, guideY * height)
                    canvas.drawPath(path, paint)
                }
                GuideLineType.VERTICAL -> {
                    // Guidelines on the edges are moved 1dp inwards so they stay visible
                    val guideX = when (guideline.value) {
                        0f -> dpToPx(1f) / width
                        1f -> (width - dpToPx(1f)) / width
                        else -> guideline.value
                    }
                    path.moveTo(width * guideX, height * 0f)
                    path.lineTo(guideX * width, height * 1f)
                    canvas.drawPath(path, paint)
                }
            }
        }
    }
}

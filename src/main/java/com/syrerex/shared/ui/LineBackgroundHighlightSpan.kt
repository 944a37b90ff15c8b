/*
 * Paints a padded rectangle behind each line of spanned text, as wide as that line's measured
 * characters rather than the full layout width.
 */
package com.syrerex.shared.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.LineBackgroundSpan

import kotlin.math.roundToInt

/**
 * A [LineBackgroundSpan] that draws a rectangle background just around the text.
 */
class LineBackgroundHighlightSpan(
    private val backgroundColor: Int,
    private val padding: Int
) : LineBackgroundSpan {

    /**
     * Reused on every call, so no Rect is allocated per drawn line.
     */
    private val backgroundBounds: Rect = Rect()

    @Override
    override fun drawBackground(canvas: Canvas, paint: Paint, left: Int, right: Int,
                                top: Int, baseline: Int, bottom: Int, text: CharSequence,
                                start: Int, end: Int, lineNumber: Int) {
        val width = paint.measureText(text, start, end).roundToInt()
        val originColor = paint.color

        val topPadding = if (lineNumber == 0) {
            padding
        } else {
            padding / 2
        }

        // Full bottom padding only when the line ends at the end of the text; otherwise a quarter,
        // e.g. 16 becomes 4 (integer division).
        val bottomPadding = if (text.length == end) {
            padding
        } else {
            padding / 4
        }

        backgroundBounds.set(
            left - padding, top - topPadding, left + width + padding,
            bottom + bottomPadding)

        paint.color = backgroundColor
        canvas.drawRect(backgroundBounds, paint)
        // Restores the caller's paint color so drawing that uses the same Paint afterwards is
        // unaffected.
        paint.color = originColor
    }
}

/*
 * Four stroke presets, each with a fixed baseWidth and a width scaled to the canvas.
 */
package com.syrerex.features.template_edit.ui.view

import android.util.Size

enum class StrokeThickness {
    THIN, MEDIUM, THICK, BLACK;

    val baseWidth: Float get() = when (this) {
        THIN -> 4f
        MEDIUM -> 5f
        THICK -> 6f
        BLACK -> 8f
    }

    /** Stroke width scaled by the larger side of the canvas. */
    fun getWidthForCanvas(canvasSize: Size): Float {
        // Integer division happens before the conversion. For example, 1080x1920 gives 160, so
        // THIN is 24 and BLACK is 320. A largest side under 12 gives 0 for every preset.
        val base = (maxOf(canvasSize.width,canvasSize.height) / 12).toFloat()
        return base * when (this) {
            THIN -> 0.15f
            MEDIUM -> 0.4f
            THICK -> 0.8f
            BLACK -> 2f
        }
    }
}

/*
 * Draws the stage's interactive mask editor onto the given canvas.
 */
package com.syrerex.shared.ui

import android.graphics.Canvas

internal class StageDrawLambda(
    private val stage: Stage
) : Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) {
        stage.interactiveMaskEditor.draw(canvas)
    }
}

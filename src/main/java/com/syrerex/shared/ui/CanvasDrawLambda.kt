/*
 * Function object that draws the stage's mask editor onto the canvas passed in.
 */
package com.syrerex.shared.ui

import android.graphics.Canvas

internal class CanvasDrawLambda(private val stage: Stage) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        stage.maskEditor.draw(canvas)
    }
}

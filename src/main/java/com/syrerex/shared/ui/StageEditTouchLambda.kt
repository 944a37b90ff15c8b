/*
 * Turns a touch in template-editing mode into a hit test: the first pointer's position, multiplied
 * by the stage scale, is tested against the template's concepts in a coroutine launched on the
 * stage.
 */
package com.syrerex.shared.ui

import android.view.MotionEvent

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template

import kotlinx.coroutines.launch

internal class StageEditTouchLambda(
    private val stage: Stage
) : Function2<MotionEvent, Boolean, Unit> {
    override fun invoke(event: MotionEvent, select: Boolean) {
        // Touches in any other mode are ignored.
        if(stage.mode == Stage.Mode.EDIT_TEMPLATE) {
            val ex: Float = event.getX(0) * stage.scale
            val ey: Float = event.getY(0) * stage.scale

            val source: List<Concept> =
                stage.editorView.template?.concepts ?: emptyList()
            // The hit test takes the first match in this list, so its order decides which
            // overlapping concept wins.
            val reversedSource: List<Concept> = Template.prioritizeWatermark(source)

            stage.launch {
                // The 8f zoom divides the mapped point and also sets the sample size used to
                // decode each mask.
                StageTapCoroutine(reversedSource, ex, ey, 8f, select, stage = stage)
            }
        }
    }
}

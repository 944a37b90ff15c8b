/*
 * Applies one palette color to a fill-background effect, then dismisses the handler; the concept
 * argument is ignored.
 */
package com.syrerex.features.template_edit.data.concept

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.effects.FillBackgroundEffect

internal class BackgroundColorAction(
    private val colorHex: String?,
    private val colorPicker: FillBackgroundEffect
) : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        // Palette entries are "#RRGGBB" strings.
        val color = Color.valueOf(Color.parseColor(colorHex))
        // The parsed color reaches the effect only through its color parameter's setter, and this
        // happens before dismissal.
        colorPicker.colorParameter.setter(color)
        handler?.onDismiss()
    }
}

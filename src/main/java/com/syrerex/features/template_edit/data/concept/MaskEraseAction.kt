/*
 * Opens a color picker and, on each pick, removes any erase filter from the concept, then either
 * drops fill filters or recolors and reapplies the mask.
 */
package com.syrerex.features.template_edit.data.concept

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.effects.FillBackgroundEffect

internal class MaskEraseAction(
    private val colorPicker: FillBackgroundEffect,
    private val mask: FilterAction
) : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.openColorPicker(showDelete = true, onColorPicked = { colorInt ->
            concept.filters = concept.filters.filterNot { filter ->
                filter.name == EffectKind.ERASE.key
            }
            if (colorInt == 0) {
                concept.filters = concept.filters.filter { filter ->
                    filter.category != ActionCategory.fill
                }
            } else {
                val color = Color.valueOf(colorInt)
                colorPicker.colorParameter.setter(color)
                // The effect's color is set before the mask is applied, and preview listeners are
                // notified afterwards.
                mask.apply(concept, handler)
                concept.notifyPreviewListeners()
            }
            handler.onDismiss()
        })
    }
}

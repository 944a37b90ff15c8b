/*
 * Opens a color picker and then, on the result, either removes the concept's fill filters or sets
 * the effect's color and reapplies the action. After either branch it refreshes the previews and
 * dismisses.
 */
package com.syrerex.features.template_edit.data.concept

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.effects.MaskEffect

internal class ColorPickerLauncher(private val viewModel : MaskEffect, private val action : FilterAction) : (Concept, ActionHandler?) -> Unit {
    override fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.openColorPicker(true, {
            // A color of 0 means the fill was cleared
            if (it == 0) {
                // This removes every filter in the fill category, not only the filter for this
                // action.
                concept.filters = concept.filters.filterNot { it.category == ActionCategory.fill }
            } else {
                // The packed int is converted with Color.valueOf before it reaches the setter, and
                // the action is then applied again with the new color.
                viewModel.colorParameter.setter.invoke(Color.valueOf(it))
                action.apply(concept, handler)
            }
            concept.notifyPreviewListeners()
            handler.onDismiss()
        })
    }
}

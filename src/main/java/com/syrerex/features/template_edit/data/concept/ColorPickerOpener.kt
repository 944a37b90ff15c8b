/*
 * Lets the user pick a text color: the picked int becomes a hex string on the concept's first text
 * attribute, the text is re-rendered in a background coroutine, and the handler is dismissed on
 * the main thread.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.home.data.toHexColorString
import com.syrerex.features.template_edit.data.action.ActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ColorPickerOpener(
    private val textConcept: TextConcept
) : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.openColorPicker(showDelete = true) { colorInt ->
            GlobalScope.launch {
                val text = concept as TextConcept
                val hexString = colorInt.toHexColorString()
                text.codedText.attributes.first().foregroundColor = hexString
                // Rendering goes through the constructor's text concept, while the color was
                // written to the acted-on concept.
                textConcept.renderText()
                launch(Dispatchers.Main) {
                    handler.onDismiss()
                }
            }
        }
    }
}

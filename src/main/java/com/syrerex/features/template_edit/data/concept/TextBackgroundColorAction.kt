/*
 * Sets a text concept's background colour from the colour picker. The chosen colour is written as
 * a hex string into the first text attribute. Then textEditor re-renders, and the picker dismisses
 * on the main thread. The concept must be a TextConcept with at least one attribute.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.home.data.toHexColorString
import com.syrerex.features.template_edit.data.action.ActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TextBackgroundColorAction(private val textEditor: TextConcept) : (Concept, ActionHandler?) -> Unit {

    override fun invoke(
        concept: Concept,
        session: ActionHandler?
    ) {
        session?.openColorPicker(showDelete = true) { color ->

            GlobalScope.launch {

                (concept as TextConcept)
                    .codedText
                    .attributes
                    .first()
                    .backgroundColor = color.toHexColorString()

                textEditor.renderText()
                launch(Dispatchers.Main) {
                    session.onDismiss()
                }
            }
        }
    }
}

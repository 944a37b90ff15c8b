/*
 * Sets the alignment held by the given Alignment on the first text attribute of the concept,
 * re-renders the text in a background coroutine, then dismisses the handler on the main thread.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.app.model.Alignment
import com.syrerex.features.template_edit.data.action.ActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class TextAlignmentLauncher(
    private val editor: Alignment
) : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        GlobalScope.launch {
            val text = concept as TextConcept
            text.codedText.attributes.first().alignment = editor.value
            text.renderText()
            launch(Dispatchers.Main) {
                handler?.onDismiss()
            }
        }
    }
}

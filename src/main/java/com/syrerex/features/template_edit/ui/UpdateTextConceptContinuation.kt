/*
 * Sets new raw text on a text concept, re-renders it, then marks the UI state saved on the main
 * dispatcher.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.TextConcept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun updateTextConceptContinuation(
    scope: CoroutineScope,
    textConcept: TextConcept,
    text: String,
    viewModel: EditTemplateViewModel,
) {
    textConcept.codedText.rawText = text
    // Rendering follows the rawText write, so it draws the new text.
    textConcept.renderText()
    scope.launch(Dispatchers.Main) {
        viewModel.uiState.value = EditTemplateViewModel.SavedState
    }
}

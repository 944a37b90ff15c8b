/*
 * Waits for the renderer manager to clear template previews, flagged by whether the template is
 * null, and only then sets the editor session and runs the optional callback on the main
 * dispatcher.
 */
package com.syrerex.features.home.ui.templatelist

import com.syrerex.features.template_edit.data.concept.Concept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.setConceptPreviewCoroutine(
    template: Concept?,
    viewModel: TemplateListViewModel,
    onComplete: (() -> Unit)?
) {
    viewModel.templateRendererManager.cleanTemplatesPreviewAsync(template == null).await()
    launch(Dispatchers.Main) {
        viewModel.editorSession = template
        onComplete?.invoke()
    }
}

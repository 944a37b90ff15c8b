package com.syrerex.features.template_edit.ui

import android.content.Context
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads the batch template stored at templateIndex and reports the result through viewModel.state
 * as TemplateLoadingError or TemplateLoaded.
 */
class BatchModeLoadTemplate(private val context: Context, private val templateIndex: Int, private val viewModel: BatchModeViewModel) {

    /**
     * Load from local storage
     *
     */
    suspend fun run(coroutineScope: CoroutineScope) {

        // Check if there is a saved template
        if (!Template.hasCompleteBatchDraft(context, templateIndex)) {

            // clean up directories
            viewModel.localTemplateSource.cleanBatchModeDirectories(templateIndex).await()

            coroutineScope.launch(Dispatchers.Main) {
                viewModel.state.postValue(BatchModeViewModel.TemplateLoadingError(templateIndex))
            }

            return
        }

        // Load saved template
        val template = viewModel.localTemplateSource.loadBatchTemplate(templateIndex).await()

        // Check if there is a saved template
        if (template == null) {
            // A stored template that fails to load is handled like a missing one: its directories
            // are cleared before the error is posted.
            viewModel.localTemplateSource.cleanBatchModeDirectories(templateIndex).await()

            coroutineScope.launch(Dispatchers.Main) {
                viewModel.state.postValue(BatchModeViewModel.TemplateLoadingError(templateIndex))
            }

            return
        }

        // Load the template's concepts
        template.concepts = viewModel.conceptSource.fetchConcepts(template).await()

        // Recover the size
        template.size = template.aspectRatio.size()

        // Concepts and size are filled in before this point, so observers receive a complete
        // template.
        coroutineScope.launch(Dispatchers.Main) {
            viewModel.state.postValue(BatchModeViewModel.TemplateLoaded(templateIndex, template))
        }
    }
}

package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.Concept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

//  Remove the concept from the current template, then apply the new template on the main thread
    internal suspend fun EditTemplateViewModel.removeConceptCoroutine(
            scope: CoroutineScope,
            concept: Concept
    ) {

        // With no current template, nothing is removed and the UI is left unchanged; only a log
        // entry is written.
        val currentTemplate = template ?: run {
            timber.log.Timber.e("currentTemplate is null")
            return
        }

        val newCurrentTemplate = conceptDataSource.removeConceptAsync(currentTemplate, concept)
                .await()

        // The function returns once this is launched, before the new template is applied.
        scope.launch(Dispatchers.Main) {
            setCurrentConcept(null)
            template = newCurrentTemplate
            postReset()
        }

    }

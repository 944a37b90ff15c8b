/*
 * Awaits clearing of batch-mode templates from the local template source.
 */
package com.syrerex.features.template_edit.ui

    internal suspend fun BatchModeViewModel.deleteBatchDraftCoroutine() {
        localTemplateSource.cleanBatchModeTemplates()
                .await()
    }

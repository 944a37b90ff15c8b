/*
 * For users without an active pro subscription, makes sure the template holds a watermark concept
 * by fetching one from the concept data source and inserting it first. It then hands the template
 * to the view model and posts IdleState on the main dispatcher.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import app.billing.SubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditTemplateSetTemplate(private val template: Template, private val viewModel: EditTemplateViewModel) {

    suspend fun run(coroutineScope: CoroutineScope) {

        // Check if user is pro
        val isProActive = SubscriptionManager.isProActive

        // Add watermark to the template if user is not pro
        if (!isProActive) {
            // Checking by label means a template that already has a watermark concept never gets a
            // second one.
            val containsWatermark = template.concepts.map { it.label }.contains(ObjectCategory.WATERMARK)
            if (!containsWatermark) {
                val watermark = viewModel.conceptDataSource.addWatermark(template).await()
                template.concepts.add(0, watermark)
                watermark.onTemplateSizeChanged(template.size)
            }
        }

        coroutineScope.launch(Dispatchers.Main) {
            viewModel.template = template
            viewModel.uiState.postValue(EditTemplateViewModel.IdleState)
        }
    }
}

/*
 * Awaits the template categories for the editor session's label, then switches to the main
 * dispatcher to hand the view model either the response or any thrown exception.
 */
package com.syrerex.features.home.ui.templatelist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.getTemplateCategoriesCoroutine(viewModel: TemplateListViewModel, isRefresh: Boolean) {
    try {
        val response = viewModel.dataSource.getTemplateCategoriesAsync(viewModel.editorSession?.label).await()
        // isRefresh picks which page handler receives the response.
        launch(Dispatchers.Main) { if (isRefresh) viewModel.handleNextPage(response) else viewModel.handleFirstPage(response) }
    } catch (exception: Exception) {
        launch(Dispatchers.Main) { viewModel.handleError(exception) }
    }
}

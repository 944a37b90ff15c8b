/*
 * Publishes the given template to the view model's UI state as a ready state.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.models.Template

class AssetsReadyContinuation(
   private val viewModel: EditTemplateViewModel,
   private val template: Template
) {
   fun run() {
      viewModel.uiState.setValue(EditTemplateViewModel.TemplateReady(template))
   }
}

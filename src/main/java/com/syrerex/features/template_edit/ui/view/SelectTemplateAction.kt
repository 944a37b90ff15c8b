/*
 * Click action that refreshes the current concept's preview listeners, reports the tool as picked
 * and redraws its row.
 */
package com.syrerex.features.template_edit.ui.view

import com.syrerex.features.template_edit.data.app.model.Tool

class SelectTemplateAction(
  private val sheet: EditTemplateBottomSheet,
  private val template: Tool,
  private val position: Int
) : () -> Unit {
  override fun invoke() {
    sheet.getCurrentConcept()?.notifyPreviewListeners()
    sheet.onToolPicked?.invoke(template)
    sheet.toolsAdapter?.notifyItemChanged(position, false)
  }
}

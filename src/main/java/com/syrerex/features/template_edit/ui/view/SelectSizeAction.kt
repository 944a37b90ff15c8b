/*
 * Click action for a size cell. Tapping a cell other than the selected one turns off the old
 * cell's enabled flag and stores the new cell. It then either cancels or pushes the template's
 * width and height to the sheet, its size label and onSizeChanged.
 */
package com.syrerex.features.template_edit.ui.view

import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.TemplateSizeItem
import com.syrerex.models.BlankTemplate

class SelectSizeAction(
  private val sheet: EditTemplateSizeBottomSheet,
  private val sizeCell: TemplateSizeItem,
  private val template: BlankTemplate
) : () -> Unit {
  override fun invoke() {
    // Tapping the cell that is already selected does nothing.
    if (sheet.getSelectedTemplate() != sizeCell) {
      sheet.getSelectedTemplate()
        ?.apply {
          enabled = false
          sheet.adapter?.notifyItemChanged(sheet.cells.indexOf(this), true)
        }

      sheet.setSelectedTemplate(sizeCell)

      // selected is separate from enabled. A cell flagged this way cancels instead of applying
      // a size.
      if (sizeCell.selected) {
        // In this branch the new cell is stored as selected, but its enabled flag is left as it
        // was.
        sheet.onCancel?.invoke()
      } else {
        sheet.getSelectedTemplate()?.apply {
          enabled = true
          sheet.adapter?.notifyItemChanged(sheet.cells.indexOf(this), true)
        }

        sheet.setSelectedWidth(template.width)
        sheet.setSelectedHeight(template.height)

        sheet.findViewById<AppCompatTextView>(R.id.edit_template_size_current)
          .text = "${sheet.getSelectedWidth()}x${sheet.getSelectedHeight()}"

        sheet.onSizeChanged?.invoke(template.width, template.height)
      }
    }
  }
}

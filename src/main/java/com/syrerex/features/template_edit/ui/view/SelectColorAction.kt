/*
 * Click action that parses a hex string into a filter's color input, then refreshes the current
 * concept's preview, reports the tool as picked and redraws its row.
 */
package com.syrerex.features.template_edit.ui.view

import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import com.syrerex.features.template_edit.data.app.model.Tool
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.FilterAction

class SelectColorAction(
  private val colorTemplate: Action,
  private val colorHex: String,
  private val sheet: EditTemplateBottomSheet,
  private val template: Tool,
  private val position: Int
) : () -> Unit {
  /**
   * Color.valueOf exists only from API 26, so callers need that OS level.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  override fun invoke() {
    // Throws ClassCastException if colorTemplate is not an FilterAction.
    val filterAction = colorTemplate as FilterAction
    // For any other input kind nothing happens, including no preview refresh and no row update.
    if (filterAction.input is FilterAction.ControlInput.ColorInput) {
      filterAction.input
        .apply {
          // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
          // for strings it cannot parse.
          setter(Color.valueOf(Color.parseColor(colorHex)))
        }

      sheet.getCurrentConcept()?.notifyPreviewListeners()
      sheet.onToolPicked?.invoke(template)
      sheet.toolsAdapter?.notifyItemChanged(position, false)
    }
  }
}

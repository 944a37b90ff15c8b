/*
 * Builds one image cell per batch image URI and marks a cell visible with its directory, preview
 * and export paths when a complete draft exists for that index. Then, on the main thread, it hands
 * the cells to the adapter and selects the first cell not marked visible.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.listitems.ImageItem
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InitUiContinuation(
   private val activity: BatchModeActivity
) {
   fun run(scope: CoroutineScope) {
      activity.imageUris.forEachIndexed { index, uri ->
         val cellState = ImageItem(
            imageUri = uri,
            onClick = { activity.selectIndex(index) }
         )

         if (index == 0) {
            val template = activity.editActivity?.getTemplate()
            if (template != null) {
               // Set only for index 0, and only when the edit activity already holds a template.
               activity.awaitingFirstPage = true
            }
         }

         val batchTemplate = Template().apply {
            isFromBatchMode = true
            batchModeIndex = index
         }
         if (com.syrerex.models.Template.Companion.hasCompleteBatchDraft(activity, index)) {
            cellState.visible = true
            cellState.subtitle = com.syrerex.models.Template.Companion.getBatchModeDirectory(activity, index).absolutePath
            cellState.title = batchTemplate.getPreviewPath(activity)
            cellState.caption = batchTemplate.getExportPath(activity)
         }

         activity.cellStates.add(cellState)
      }

      scope.launch(Dispatchers.Main) {
         activity.adapter?.addCells(activity.cellStates)
         activity.adapter?.notifyDataSetChanged()
         // With cells visible, hidden, hidden, index 1 is chosen; if every cell is visible,
         // indexOfFirst gives -1 and selection falls back to 0.
         val firstInvisibleCellIndex = activity.cellStates.indexOfFirst { !it.visible }
         activity.selectIndex(if (firstInvisibleCellIndex == -1) 0 else firstInvisibleCellIndex)
      }
   }
}

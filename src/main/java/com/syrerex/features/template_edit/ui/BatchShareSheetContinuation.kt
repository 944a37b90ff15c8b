/*
 * Collects a content URI for each batch cell that has an export path and renders a stage preview.
 * Then, on the main thread, it clears the exporting flag and passes a batch-mode share sheet to
 * the callback.
 */
package com.syrerex.features.template_edit.ui

import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BatchShareSheetContinuation(
   private val activity: BatchModeActivity,
   private val onShareReady: (ShareBottomSheetFragment) -> Unit
) {
   fun run(scope: CoroutineScope) {
      val uris = ArrayList<Uri>()

      for (cell in activity.cellStates) {
         cell.caption?.let { exportPath ->
            val file = File(exportPath)
            // The authority is the package name plus ".provider"; getUriForFile throws if no
            // FileProvider with that authority covers the file.
            val uri = FileProvider.getUriForFile(
               activity,
               "${activity.packageName}.provider",
               file
            )
            uris.add(uri)
         }
      }

      val previewBitmap = activity.editActivity?.renderStageBitmap(0, 0)

      scope.launch(Dispatchers.Main) {
         activity.exporting = false
         val shareFragment = ShareBottomSheetFragment().apply {
            shareMode = ShareBottomSheetFragment.ShareMode.BATCH_MODE
            imageUris = uris
            this.previewBitmap = previewBitmap
         }
         onShareReady(shareFragment)
      }
   }
}

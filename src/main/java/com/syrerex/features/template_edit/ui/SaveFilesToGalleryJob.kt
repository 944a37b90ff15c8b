/*
 * Copies each shared URI to a numbered temporary file in the session's export format and saves it
 * to the gallery. It deletes the temporary file after a successful save. Copying and saving run on
 * the caller's thread, and only the state update is posted to the main thread.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import android.net.Uri
import app.imageutil.saveToGallery
import app.storage.FileUtil
import com.syrerex.application.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveFilesToGalleryJob(
    private val scope: CoroutineScope,
    private val uris: ArrayList<Uri>,
    private val context: Context,
    private val viewModel: ShareBottomSheetViewModel,
) {

    fun run() {
        val format = AppSession.exportFormat()
        var numberOfExportedFiles = 0
        uris.forEachIndexed { index, uri ->
            val fileName = FileUtil.createExportFileName(format, index + 1, false)
            FileUtil.copyUriToFile(context, uri, fileName)?.let { file ->
                if (saveToGallery(file, context, format)) {
                    file.delete()
                    numberOfExportedFiles++
                }
            }
        }
        scope.launch(Dispatchers.Main) {
            if (numberOfExportedFiles > 0) {
                // The state carries the count of files not exported: 3 URIs with 2 saved gives 1.
                // Failure is reported only when none were saved.
                viewModel.state.value = ShareBottomSheetViewModel.ExportToGallerySucceeded(uris.size - numberOfExportedFiles)
            } else {
                viewModel.state.value = ShareBottomSheetViewModel.ExportToGalleryFailed
            }
        }
    }
}

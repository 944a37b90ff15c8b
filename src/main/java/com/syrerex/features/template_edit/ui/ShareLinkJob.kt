/*
 * Requests a share URL for the template and its bitmap, then on the main thread copies it to the
 * clipboard and publishes it to the view model. run suspends until the sync manager's deferred
 * result arrives.
 */
package com.syrerex.features.template_edit.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareLinkJob(
    private val scope: CoroutineScope,
    private val viewModel: ShareBottomSheetViewModel,
    private val template: Template,
    private val bitmap: Bitmap,
    private val context: Context?,
) {

    suspend fun run() {
        val templateUrl =
            viewModel.getTemplateSyncManager().shareEditTemplateAsync(template, bitmap).await()
        scope.launch(Dispatchers.Main) {
            // A null URL returns the sheet to Idle. The clipboard copy is skipped when context is
            // null or the service isn't a ClipboardManager, but the link state is still set.
            if (templateUrl != null) {
                (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.also { clipboard ->
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("PicStudio", templateUrl.toString())
                    )
                }
                viewModel.state.value = ShareBottomSheetViewModel.ShareLinkCreated(
                    templateUrl.toString()
                )
            } else {
                viewModel.state.value = ShareBottomSheetViewModel.Idle
            }
        }
    }

}

/*
 * Builds a system chooser for sharing several images at once. Each URI is copied to a numbered
 * file and exposed as a FileProvider content URI kept in the view model's sharedUris. That list
 * becomes the intent's stream list, and the chooser is then posted to the view model state on the
 * main thread.
 */
package com.syrerex.features.template_edit.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.storage.FileUtil
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareMultipleFilesIntentJob(
    private val scope: CoroutineScope,
    private val viewModel: ShareBottomSheetViewModel,
    private val uris: ArrayList<Uri>,
    private val context: Context,
    private val intent: PendingIntent,
) {

    fun run() {
        // Cleared first so URIs from an earlier run aren't shared again.
        viewModel.sharedUris.clear()
        uris.forEachIndexed { index, uri ->
            // The export format is left to its default here
            val fileName =
                FileUtil.createExportFileName(index = index + 1, withExtension = false)
            // A URI whose copy yields null is skipped, so fewer streams than inputs may be shared.
            FileUtil.copyUriToFile(context, uri, fileName)?.let {
                // The authority is the package name plus ".provider". It has to match a
                // FileProvider declared for this app, or getUriForFile throws.
                val shareUri =
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.provider",
                        it
                    )
                viewModel.sharedUris.add(shareUri)
            }
        }
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.share_more)
        )
        shareIntent.type = "image/*"
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, viewModel.sharedUris)
        // Passing the PendingIntent's sender lets the system report the chosen share target back
        // through it.
        val chooserIntent = Intent.createChooser(
            shareIntent,
            context.getString(R.string.edit_template_share_image_title),
            intent.intentSender
        )
        scope.launch(Dispatchers.Main) {
            viewModel.state.value = ShareBottomSheetViewModel.ShareIntentCreated(chooserIntent)
        }
    }
}

/*
 * Requests a share link for the template in a view model coroutine and awaits it. Then, on the
 * main dispatcher, it copies the link to the clipboard and posts UserTemplateShareLinkCreated.
 * When no link comes back, it posts Idle instead.
 */
package com.syrerex.features.home.ui.mycontent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.syrerex.models.Template
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ShareTemplateAction(private val owner: HomeMyContentFragment, private val template: Template) : () -> Unit {

    override fun invoke() {
        owner.highlightedTemplateId = template.id
        val viewModel = owner.viewModel
        // Read before the coroutine starts. If the fragment has no context, context is null and
        // the clipboard copy is skipped, but the success state is still posted.
        val context = owner.context
        viewModel.refresh()
        viewModel.launch {
            val url = viewModel.templateSyncManager.shareTemplateAsync(template).await()
            // The clipboard and UI-state updates run on the main dispatcher, separate from the
            // context in which the await ran.
            this.launch(Dispatchers.Main) {
                if (url != null) {
                    // copy it to the clipboard
                    val clipboard: ClipboardManager? = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    // The first argument is the clip's user-visible label; the copied text is
                    // url.toString().
                    val clip: ClipData = ClipData.newPlainText("Frameline", url.toString())
                    clipboard?.setPrimaryClip(clip)
                    // show user success message
                    viewModel._uiState.setValue(MyContentViewModel.UserTemplateShareLinkCreated(url.toString()))
                } else {
                    viewModel._uiState.setValue(MyContentViewModel.Idle)
                }
            }
        }
    }

}

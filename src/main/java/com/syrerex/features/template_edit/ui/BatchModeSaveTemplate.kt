/*
 * Renders the template offscreen at its own size into a bitmap, saves the template data with that
 * bitmap through the view model's local template source, then posts TemplateSaved with
 * templateIndex on the main dispatcher, but only when shouldNotify is set.
 */
package com.syrerex.features.template_edit.ui

import app.render.egl.OffscreenRenderer
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BatchModeSaveTemplate(private val template: Template, private val viewModel: BatchModeViewModel, private val shouldNotify: Boolean, private val templateIndex: Int) {

    suspend fun run(coroutineScope: CoroutineScope) {

        // Render bitmap
        val renderer = OffscreenRenderer(template.size.width, template.size.height)
        renderer.setTemplate(template)
        val thumbnail = renderer.getBitmap()
        renderer.destroy()

        // Save to local storage
        viewModel.localTemplateSource.saveTemplateData(template, thumbnail, thumbnail).await()
        // The save is awaited first, so the bitmap is recycled only after saveTemplateData has
        // finished with it.
        thumbnail.recycle()

        // Notify observers that the template has been saved
        coroutineScope.launch(Dispatchers.Main) {

            // Only post value if shouldNotify is true
            if (shouldNotify) {
                viewModel.state.postValue(BatchModeViewModel.TemplateSaved(templateIndex, template))
            }
        }
    }
}

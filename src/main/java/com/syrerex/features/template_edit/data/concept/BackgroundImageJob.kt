/*
 * Replaces a background concept's image with a bitmap: filters are cleared, the image is reset,
 * then a main-thread coroutine fits the transform to the canvas and dismisses the handler.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.graphics.Bitmap

internal class BackgroundImageJob(
    private val concept: BackgroundConcept,
    private val bitmap: Bitmap,
    private val callback: ActionHandler?
) {
    suspend operator fun CoroutineScope.invoke() {
        concept.filters = arrayListOf()
        concept.resetBackgroundWithImage(bitmap)
        launch(Dispatchers.Main) {
            callback?.apply {
                // With no canvas size the transform is left unchanged, but dismissal still
                // happens.
                canvasSize?.let {
                    concept.computeTransform(it, fill = true)
                }
            }
            callback?.onDismiss()
        }
    }
}

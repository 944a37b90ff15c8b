/*
 * Sends a concept's preview bitmap with segmentation data, and when the data source calls back,
 * switches to the main dispatcher to store any returned mask and report the outcome.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.concept.Concept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

    internal suspend fun EditTemplateViewModel.sendSegmentationCoroutine(
            scope: CoroutineScope,
            concept: Concept,
            data: InteractiveSegmentationData,
            callback: (Concept, Boolean) -> Unit
    ) {

        val bitmap = concept.getPreviewBitmap()
        segmentationDataSource.sendInteractiveSegmentationData(
                bitmap,
                data,
                false
        ) {

            scope.launch(Dispatchers.Main) {

                // A null result saves nothing yet counts as changed, unless the sent bitmap was
                // also null.
                val hasChanged = bitmap != it

                it?.let { bitmap: Bitmap ->
                    concept.saveMaskBitmap(bitmap)
                }

                callback(concept, hasChanged)

            }

        }
    }

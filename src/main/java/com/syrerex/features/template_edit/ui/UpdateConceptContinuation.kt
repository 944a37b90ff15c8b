/*
 * Replaces a concept's image with a newly segmented one while keeping its place on the canvas.
 * First the old box is measured. Then the label, source bitmap and mask are swapped, the concept
 * is fitted back into the old box, and the UI state is set to saved on the main dispatcher.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import android.graphics.RectF
import com.syrerex.features.home.data.getTransformedBoundingBox
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.LabeledMask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun updateConceptContinuation(
    scope: CoroutineScope,
    concept: Concept,
    labeledMask: LabeledMask,
    bitmap: Bitmap,
    viewModel: EditTemplateViewModel,
) {
    val imageSize = concept.imageSize
    // Relative box scaled to the pixel size of the current image
    val rect = RectF(
        concept.pixelBox.left * imageSize.width,
        concept.pixelBox.top * imageSize.height,
        concept.pixelBox.right * imageSize.width,
        concept.pixelBox.bottom * imageSize.height,
    )
    // The previous box must be taken before the new bitmaps are saved, because it is the target
    // the new image is fitted into afterwards.
    val previousBoundingBox = concept.getTransformedBoundingBox(rect)
    concept.label = labeledMask.label
    concept.saveSourceBitmap(bitmap)
    concept.saveMaskBitmap(labeledMask.mask)
    concept.fitToPreviousBox(previousBoundingBox, Concept.BoundingBoxFitMode.FIT_IN_BOX)
    // Once it holds its new image, the concept is marked as not replaceable.
    concept.codedConcept.isReplaceable = false
    scope.launch(Dispatchers.Main) {
        viewModel.uiState.value = EditTemplateViewModel.SavedState
    }
}

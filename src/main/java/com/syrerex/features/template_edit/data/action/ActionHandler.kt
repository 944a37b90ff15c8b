package com.syrerex.features.template_edit.data.action

import android.graphics.Bitmap
import android.util.Size
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.LabeledMask
import picker.gallery.items.ImageSource

/**
 * LambdaAction may pass this as null to its lambda, so the lambda must handle a missing handler.
 */
interface ActionHandler {

    fun onFlip(concept: Concept)

    fun onRemove(concept: Concept)

    fun onReset(concept: Concept)

    fun onDuplicate(concept: Concept)

    fun updateConcept(concept: Concept, loadCounter: Boolean)

    fun onDismiss()

    fun onLock(concept: Concept)

    val canvasSize: Size

    fun onMaskChanged(concept: Concept, type: LabeledMask.MaskType)

    /**
     * concept is null for a new image (ActionHandler.applyBitmapDefaults).
     */
    fun onExport(bitmap: Bitmap, mask: LabeledMask, concept: Concept?, type: LabeledMask.MaskType?)

    fun onPointInput(concept: Concept, input: FilterAction.ControlInput.PointInput)

    /**
     * The count arrives through the success callback rather than as a return value.
     */
    fun loadCount(background: Boolean, success: (Int) -> Unit)

    /**
     * Success gets both the bitmap and its RemoteImageHolder; accept lists the allowed image
     * sources.
     */
    fun pickImages(success: (Bitmap, RemoteImageHolder) -> Unit, accept: List<ImageSource>)

    fun onSelect(concept: Concept)

    fun selectConcept(concept: Concept, selected: Boolean)

    /**
     * Opens the editor of the concept (a text concept's text).
     */
    fun onConceptEdit(concept: Concept)

    /**
     * Opens the concept's pickers (a text concept's font picker).
     */
    fun onConceptSelected(concept: Concept)

    fun onBringToFront(concept: Concept)

    fun onSendToBack(concept: Concept)

    /**
     * One colour picker for every colour tool; 0 is passed when showDelete is set and the user
     * picks no colour.
     */
    fun openColorPicker(showDelete: Boolean, onColorPicked: (Int) -> Unit)

}

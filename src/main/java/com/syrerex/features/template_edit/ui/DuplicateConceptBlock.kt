/*
 * Duplicates a concept and passes the copy, shifted diagonally, to the owner view model together
 * with the original's source and result bitmaps and both keep flags.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import app.imageutil.dpToPx
import com.syrerex.features.template_edit.data.concept.Concept

internal class DuplicateConceptBlock(
    private val concept: Concept,
    private val context: Context,
    private val owner: EditTemplateViewModel,
    private val keepBackground: Boolean,
    private val keepMask: Boolean
) {
    fun invoke() {
        val newConcept = concept.copy(context)
        // The bitmaps come from the original concept, not from the copy.
        val inputMask = concept.getSourceBitmap()
        val mask = concept.getResultBitmap()
        // Offset the copy by 32dp on both axes.
        val offset = dpToPx(32f)
        newConcept.transform.postTranslate(offset, offset)
        owner.applyMaskedConcept(newConcept, inputMask, mask, keepBackground, keepMask)
    }
}

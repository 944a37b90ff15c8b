/*
 * Builds a Template sized to the bitmap, then awaits two concept calls in turn: one that creates a
 * concept and one that processes a concept from the mask label, bitmap and mask.
 */
package template.datasource

import android.graphics.Bitmap
import android.util.Size
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template

class CreateTemplateInnerBlock(
    private val bitmap: Bitmap,
    private val labeledMask: LabeledMask,
    private val hasMask: Boolean,
    private val maskIndex: Int,
    private val dataSource: LocalTemplateDataSource
) {
    suspend fun run(): Template {
        // The template's size is the bitmap's width and height in pixels.
        val source = Size(bitmap.width, bitmap.height)
        val concept = Concept(name = labeledMask.label)
        val newTemplate = Template(source, hasMask, maskIndex)
        val createdConcept = dataSource.conceptDataSource.createConcept(newTemplate).await()
        newTemplate.concepts.add(0, createdConcept)

        val processedConcept = dataSource.conceptDataSource.processConcept(
            newTemplate,
            concept,
            bitmap,
            labeledMask.mask
        ).await()
        // Both calls insert at index 0, so the processed concept ends up ahead of the created one.
        newTemplate.concepts.add(0, processedConcept)
        return newTemplate
    }
}

/*
 * Builds one Template per labeled mask on the IO dispatcher. If User.templateSourceIdForBatchMode
 * names a stored template, a duplicate of it is used; otherwise a blank template sized to the
 * bitmap is made. Its concepts are then loaded and a concept rendered from the bitmap and mask is
 * placed among them.
 */
package template.datasource

import android.graphics.Bitmap
import android.util.Size
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import com.syrerex.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class BatchModeTemplateScope(
    private val labeledMask: LabeledMask,
    private val dataSource: LocalTemplateDataSource,
    private val bitmap: Bitmap,
    private val index: Int
) {
    fun createTemplateAsync(scope: CoroutineScope): Deferred<Template> = scope.async(Dispatchers.IO) {
        val concept = Concept(labeledMask.label)

        // Get template
        var templateFound = false
        var result: Template? = null

        User.templateSourceIdForBatchMode?.let { sourceId ->
            dataSource.fetchTemplate(sourceId).await()?.let { existingTemplate ->
                templateFound = true
                // The duplicate is built with this batch index, and templateFound marks that a
                // source existed.
                result = coroutineScope { DuplicateTemplateBatch(this, existingTemplate, dataSource, index)() }.await()
            }
        }

        // Used when no source id is set or the fetch yields null.
        val template = result ?: Template(Size(bitmap.width, bitmap.height), true, index)

        // Get concepts
        template.concepts = dataSource.conceptDataSource.getConcepts(template).await()
        template.size = template.aspectRatio.size()

        // No source template was found: add a new concept, then the rendered one
        if (!templateFound) {
            // Both inserts go to index 0, so the rendered concept ends up first and the created
            // one second, e.g. [a, b] becomes [rendered, created, a, b].
            val transparent = dataSource.conceptDataSource.createConcept(template).await()

            // Add created concept to concepts
            template.concepts.add(0, transparent)

            // Add rendered Concept
            val rendered = dataSource.conceptDataSource.renderConcept(
                template,
                concept,
                bitmap,
                labeledMask.mask
            ).await()

            // Add it to the concepts
            template.concepts.add(0, rendered)
        } else {
            val conceptIndex = coroutineScope { FindConceptIndexScope(template, false)(this) }.await()
            val realIdx = if (conceptIndex != -1) conceptIndex else 0

            // Add rendered Concept
            val rendered = dataSource.conceptDataSource.renderConcept(
                template,
                concept,
                bitmap,
                labeledMask.mask
            ).await()

            // realIdx is read only when no index was found, so it is always 0 there: index 2
            // replaces concepts[2], while -1 inserts at the front.
            if (conceptIndex >= 0) {
                template.concepts[conceptIndex] = rendered
            } else {
                template.concepts.add(realIdx, rendered)
            }

            concept.refresh(template.aspectRatio.size(), updateRecentUsage = true)
        }

        template
    }
}

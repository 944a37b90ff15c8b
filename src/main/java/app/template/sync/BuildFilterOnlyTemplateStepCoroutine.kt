/*
 * Writes one concept into the template's stored location, reloads all concepts from there, and
 * recomputes size from the aspect ratio.
 */
package app.template.sync

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import java.util.concurrent.CancellationException
import timber.log.Timber

internal class BuildFilterOnlyTemplateStepCoroutine(
    private val manager: TemplateRendererManager,
    private val template: Template,
    private val concept: Concept,
) {
    suspend fun run(): Template {
        try {
            val dir = Template.getTemplateFile(manager.context, template.id)

            manager.conceptDataSource.writeConceptAsync(template, concept, dir).await()

            // Replaces the list, so it matches what was just written.
            template.concepts = manager.conceptDataSource.loadConceptsAsync(template, dir).await()
            template.size = template.aspectRatio.size()
            return template
        } catch (_: CancellationException) {
            Timber.d("buildFilterOnlyTemplateAsync: cancelled")
        } catch (e: Exception) {
            Timber.e("buildFilterOnlyTemplateAsync: " + e.message)
        }
        // Reached only after a logged failure; returns the template with whatever fields were
        // already updated.
        return template
    }
}

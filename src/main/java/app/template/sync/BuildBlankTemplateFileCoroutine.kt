/*
 * Ensures a preview/background cache folder exists, awaits a background concept created there by
 * the concept data source, and appends it to the template, returning the same mutated instance.
 */
package app.template.sync

import com.syrerex.models.Template
import java.io.File

internal class BuildBlankTemplateFileCoroutine(
    private val manager: TemplateRendererManager,
    private val template: Template,
) {
    suspend fun run(): Template {
        val context = manager.context
        val dir = File(context.cacheDir, "preview/background")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // The second parameter keeps its default value
        val concept = manager.conceptDataSource
            .createBackgroundConceptAsync(
                template,
                directory = dir,
            )
            .await()

        // Mutates the passed template in place.
        template.concepts.add(concept)

        return template
    }
}

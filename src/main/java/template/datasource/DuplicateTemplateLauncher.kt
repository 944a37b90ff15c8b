/*
 * Copies a template into a new one on the IO dispatcher: it duplicates the model, copies its files
 * recursively into the new directory, stamps the copy and syncs it before returning.
 */
package template.datasource

import com.syrerex.models.Template
import java.time.Instant
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

suspend fun LocalTemplateDataSource.duplicateTemplateAsync(
    template: Template
): Deferred<Template> = coroutineScope {
    async(Dispatchers.IO) {
        Timber.d("🗄️ Duplicate template️")
        val duplicatedTemplate = Template.duplicate(template)
        val currentDirectory = template.getDirectory(context)
        val duplicatedDirectory = duplicatedTemplate.getDirectory(context)
        currentDirectory.copyRecursively(duplicatedDirectory, overwrite = true)
        // Instant.parse needs an ISO-8601 string, and the copy's timestamp ends up one second
        // after the source's.
        duplicatedTemplate.localUpdatedAt = Instant.parse(template.localUpdatedAt).plusSeconds(1).toString()
        syncTemplate(duplicatedTemplate).await()
        duplicatedTemplate
    }
}

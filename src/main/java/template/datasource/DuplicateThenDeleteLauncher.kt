/*
 * Replaces a template with a duplicate by moving its directory to the duplicate's location,
 * syncing the duplicate and then deleting the original. It reports SUCCESS or ERROR instead of
 * throwing.
 */
package template.datasource

import app.template.sync.RenderStatus
import com.syrerex.models.Template
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

suspend fun LocalTemplateDataSource.duplicateThenDeleteTemplateAsync(
    template: Template
): Deferred<RenderStatus> = coroutineScope {
    async(Dispatchers.IO) {
        Timber.d("🗄️ Duplicate then delete template️")
        try {
            val duplicatedTemplate = Template.duplicate(template, true)
            val currentDirectory = template.getDirectory(context)
            val duplicatedDirectory = duplicatedTemplate.getDirectory(context)
            // ATOMIC_MOVE either moves the directory in one step or throws, and afterwards the
            // original directory no longer exists.
            Files.move(
                currentDirectory.toPath(),
                duplicatedDirectory.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
            syncTemplate(duplicatedTemplate).await()
            deleteTemplate(template).await()
            return@async RenderStatus.SUCCESS
        } catch (e: Exception) {
            // Any failure is logged and turned into ERROR, and a failure after the move leaves the
            // files at the duplicate's path.
            Timber.e("Duplicate then delete template: ${e.message}")
        }
        RenderStatus.ERROR
    }
}

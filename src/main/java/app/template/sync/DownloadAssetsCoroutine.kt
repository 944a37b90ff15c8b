/*
 * Exports the template to a file on the IO dispatcher, extracts concepts from that file, and
 * writes concepts and size back onto the same template object. The deferred yields that template
 * even when export or extraction fails, since those failures are only logged.
 */
package app.template.sync

import com.syrerex.models.Template
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import util.log.Logger
import app.storage.StorageLocation

internal class DownloadAssetsCoroutine(
        private val manager: TemplateRendererManager,
        private val template: Template
) {

    fun downloadAndCreateAssetsAsync(scope: CoroutineScope): Deferred<Template> {
        return scope.async(Dispatchers.IO) {
            try {
                val renderedTemplate: File = manager.localTemplateSource.exportTemplateToFile(template, StorageLocation.GENERIC, null)
                        .await()
                val calculatedConcepts = manager.conceptDataSource.extractConcepts(template, renderedTemplate)
                        .await()
                // A failure in either await skips this, leaving concepts and size unchanged.
                template.concepts = calculatedConcepts
                template.size = template.aspectRatio.size()
            } catch (ex: CancellationException) {
                Logger.debug("buildFilterOnlyTemplateAsync: cancelled")
            } catch (ex: Exception) {
                Logger.error("downloadAndCreateAssetsAsync: ${ex.message} ${ex.javaClass}")
            }
            return@async template
        }


    }
}

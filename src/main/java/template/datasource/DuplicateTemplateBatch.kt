/*
 * Clones a template for batch mode on the IO dispatcher. It tags the copy with its batch index,
 * copies the source directory into the copy's directory, then waits for the data source to sync
 * the copy before returning it.
 */
package template.datasource

import com.syrerex.models.Template
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class DuplicateTemplateBatch(
    private val scope: CoroutineScope,
    private val template: Template,
    private val dataSource: LocalTemplateDataSource,
    private val batchIndex: Int
) {

    operator fun invoke(): Deferred<Template> {
        return scope.async(Dispatchers.IO) {
            timber.log.Timber.d("🗄️ Duplicate template️")
            val newTemplate = Template.duplicate(template)
            newTemplate.isFromBatchMode = true
            newTemplate.batchModeIndex = batchIndex
            template.getDirectory(dataSource.context)
                .copyRecursively(newTemplate.getDirectory(dataSource.context), true)

            // A source time of 10:00:00Z gives 10:00:01Z; parse throws on text that is not
            // ISO-8601.
            newTemplate.localUpdatedAt =
                Instant.parse(template.localUpdatedAt).plusSeconds(1).toString()
            dataSource.syncTemplate(newTemplate).await()

            newTemplate
        }
    }
}

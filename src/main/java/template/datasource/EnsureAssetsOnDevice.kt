/*
 * Checks, on the scope's own dispatcher, that every coded concept has its assets in the template
 * directory.
 */
package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class EnsureAssetsOnDevice(
    private val scope: CoroutineScope,
    private val template: Template,
    private val dataSource: LocalTemplateDataSource,
) {

    operator fun invoke(): Deferred<Boolean> {
        return scope.async {
            val directory = template.getDirectory(dataSource.context)

            // all stops at the first false and yields true for an empty list.
            template.codedConcepts
                .all { it.ensureAssetsAreOnDirectory(directory) }
        }
    }
}

/*
 * Deletes one template's directory, resolved through the data source's context, in an async job on
 * the caller's scope.
 */
package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class DeleteTemplateDirectoryScope(
    private val template: Template?,
    private val dataSource: LocalTemplateDataSource
) {
    fun deleteAsync(scope: CoroutineScope): Deferred<Boolean> = scope.async {
        val directory = template?.getDirectory(dataSource.context)
        // A null template or null directory yields false; otherwise the result of the recursive
        // delete.
        directory?.deleteRecursively() ?: false
    }
}

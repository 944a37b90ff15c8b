/*
 * When no user is logged in, deletes each entry in the templates directory whose name lacks
 * idToKeep, on the IO dispatcher. When a user is logged in, it returns false and deletes nothing.
 */
package template.datasource

import com.syrerex.models.Template
import com.syrerex.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class EnsureOnlyOneTemplateNotLogged(
    private val scope: CoroutineScope,
    private val dataSource: LocalTemplateDataSource,
    private val idToKeep: String
) {

    operator fun invoke(): Deferred<Boolean> {
        return scope.async(Dispatchers.IO) {
            if (User.isLogged) return@async false

            val templatesDirectory = Template.getTemplatesDirectory(dataSource.context)
            templatesDirectory.listFiles()?.forEach {
                if (!it.name.contains(idToKeep)) {
                    it.deleteRecursively()
                }
            }

            // mkdirs returns true only when it creates the directory, so a directory that already
            // exists yields false.
            return@async templatesDirectory.mkdirs()
        }
    }
}

/*
 * Removes the whole templates directory at once and returns whether the recursive delete
 * succeeded.
 */
package template.datasource

import com.syrerex.models.Template

class DeleteTemplatesDirectoryCoroutine(private val dataSource: LocalTemplateDataSource) {
    fun delete(): Boolean = Template.getTemplatesDirectory(dataSource.context).deleteRecursively()
}

/*
 * Deletes every entry in a template's asset directory whose name is not in the given list, or
 * creates the directory if it is missing, then returns that directory.
 */
package template.datasource

import com.syrerex.models.Template
import java.io.File

class CleanTemplateAssetsDirectoryFileBlock(
    private val dataSource: LocalTemplateDataSource,
    private val template: Template,
    private val fileNames: ArrayList<String>
) {
    fun run(): File {
        val templateDirectory = Template.getTemplateFile(dataSource.context, template.id)
        if (templateDirectory.exists()) {
            // listFiles returns null if the directory cannot be read, so in that case nothing is
            // deleted.
            templateDirectory.listFiles()?.forEach { file ->
                if (!fileNames.contains(file.name)) {
                    file.deleteRecursively()
                }
            }
        } else {
            templateDirectory.mkdirs()
        }
        return templateDirectory
    }
}

/*
 * Scans each subdirectory of the templates directory, parses its template.json with Gson and
 * returns the results marked as user templates. Templates pending deletion are skipped unless
 * pendingTemplates is set.
 */
package template.datasource

import com.google.gson.Gson
import com.syrerex.models.Template
import java.io.File
import java.io.FileReader
import util.log.Logger

/**
 * Continuation for fetchTemplates
 */
class FetchTemplatesContinuation(private val templateDS: LocalTemplateDataSource, private val pendingTemplates: Boolean) {
	/** Load templates from local storage */
	operator fun invoke(): ArrayList<Template> {
		val gson = Gson()
		val templates = arrayListOf<Template>()

		try {
			//Retrieve template (user created)
			val projectDirs = Template.getTemplatesDirectory(templateDS.context).listFiles()

			projectDirs?.forEach {
				val json = File(it, "template.json")

				//Read JSON as template
				if (json.exists()) {
					val template = FileReader(json).use { gson.fromJson(it, Template::class.java) }
					if (template != null) {
						if (pendingTemplates || !template.isPendingDeletion) {
							template.isUserTemplate = true
							templates.add(template)
						}
					}
				}
			}
		}
		catch (e: Exception) {
			// Any failure, including one bad JSON file, stops the scan, but the templates parsed
			// before it are still returned, so the list may be partial.
			Logger.e("fetchTemplatesAsync: ${e.message}")
		}

		return templates
	}
}

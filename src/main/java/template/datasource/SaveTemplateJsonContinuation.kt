/*
 * Serialises a template to template.json in its directory with Gson, creating the directory and
 * the file when missing and overwriting earlier content; returns the template, or null for null
 * input.
 */
package template.datasource

import com.google.gson.Gson
import com.syrerex.models.Template
import java.io.File

class SaveTemplateJsonContinuation(private val template: Template?, private val templateDataSource: LocalTemplateDataSource) {
	/** Continuation for extension save(Template) */
	operator fun invoke(): Template? {
		val template = template ?: return null
		val gson = Gson()
		val content = gson.toJson(template)
		val jsonFile = File(template.getDirectory(templateDataSource.context), "template.json")

		if (!jsonFile.exists()) {
			if (!template.getDirectory(templateDataSource.context).exists()) {
				template.getDirectory(templateDataSource.context).mkdirs()
			}

			jsonFile.createNewFile()
		}

		jsonFile.writeText(content)

		return template
	}
}

package template.datasource

import com.google.gson.Gson
import com.syrerex.models.Template
import java.io.File

class SaveTemplateJsonContinuation(template: Template?, templateDataSource: LocalTemplateDataSource) {
	private val template = template
	private val templateDS = templateDataSource
	/** Continuation for extension save(Template) */
	operator fun invoke(): Template? {
		// A null template writes nothing and returns null.
		val template = template ?: return null
		val gson = Gson()
		val content = gson.toJson(template)
		val jsonFile = File(template.getDirectory(templateDS.context), "template.json")

		// On first save the directory is created. An existing file is replaced whole by writeText.
		if (!jsonFile.exists()) {
			if (!template.getDirectory(templateDS.context).exists()) {
				template.getDirectory(templateDS.context).mkdirs()
			}

			jsonFile.createNewFile()
		}

		jsonFile.writeText(content)

		return template
	}
}

/*
 * Reads the batch-mode template stored for the given index from its template.json and tags it as a
 * user, batch-mode template with that index; returns null when the file is absent.
 */
package template.datasource

import com.google.gson.Gson
import com.syrerex.models.Template
import java.io.File
import java.io.FileReader

/**
 * Continuation for loadBatchTemplate
 */
class LoadBatchTemplateContinuation(private val templateDS: LocalTemplateDataSource, private val index: Int) {

	/** Load file storage template **/
	operator fun invoke(): Template? {
		val templateDir = Template.getBatchModeDirectory(templateDS.context, index)

		val json = File(templateDir, "template.json")

		//Read JSON as template
		if (json.exists()) {
			val gson = Gson()

			val template = FileReader(json).use { gson.fromJson(it, Template::class.java) }
			// Gson can yield null, for example from an empty file, so the tags are applied only to
			// a parsed template.
			template?.isUserTemplate = true
			template?.isFromBatchMode = true
			template?.batchModeIndex = index

			return template
		}

		return null
	}
}

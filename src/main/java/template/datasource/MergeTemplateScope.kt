package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class MergeTemplateScope(localTemplate: Template?, remoteTemplate: Template?) {
	private val localTemplate = localTemplate
	private val remoteTemplate = remoteTemplate
	/** Merge local and remote saved template */
	operator fun invoke(scope: CoroutineScope) = scope.async {
		val continuation = MergeTemplateContinuation(localTemplate, remoteTemplate)
		continuation()
	}
}

package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class FindConceptIndexScope(template: Template, replaceable: Boolean) {
	private val template = template
	private val replaceable = replaceable
	/** Find first object that is suitable to place a photo **/
	operator fun invoke(scope: CoroutineScope) = scope.async {
		val continuation = FindConceptIndexContinuation(template, replaceable)
		continuation()
	}
}

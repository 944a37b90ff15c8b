package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class FindConceptIndexScope(private val template: Template, private val replaceable: Boolean) {
	/** Find first object that is suitable to place a photo **/
	operator fun invoke(scope: CoroutineScope) = scope.async {
		FindConceptIndexContinuation(template, replaceable)()
	}
}

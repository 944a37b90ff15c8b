/*
 * Runs the local/remote merge as a Deferred on the caller's scope, so the caller awaits either the
 * merged template or null.
 */
package template.datasource

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class MergeTemplateScope(private val localTemplate: Template?, private val remoteTemplate: Template?) {
	/** Merge local and remote saved template */
	operator fun invoke(scope: CoroutineScope) = scope.async {
		MergeTemplateContinuation(localTemplate, remoteTemplate)()
	}
}

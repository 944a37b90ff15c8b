/*
 * Starts the filter-only build step on the IO dispatcher within the given scope and returns its
 * Deferred, so callers await the updated template without blocking.
 */
package app.template.sync

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class BuildFilterOnlyTemplateCoroutine(
    private val scope: CoroutineScope,
    private val manager: TemplateRendererManager,
    private val template: Template,
    private val concept: Concept,
) {
    fun run(): Deferred<Template> {
        return scope.async(Dispatchers.IO) {
            BuildFilterOnlyTemplateStepCoroutine(manager, template, concept).run()
        }
    }
}

package app.template.sync

import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * A coroutine that will build the blank background concept
 * of the template and add it to its concepts
 *
 * @param scope the coroutine scope to run on
 * @param manager the renderer manager providing the context and the concept data source
 * @param template the template concerned
 */
internal class BuildBlankTemplateCoroutine(
    private val scope: CoroutineScope,
    private val manager: TemplateRendererManager,
    private val template: Template,
) {
    /**
     * Starts immediately on the IO dispatcher. The Deferred yields the same template instance that
     * was passed in, with the blank background concept appended.
     */
    fun run(): Deferred<Template> {
        return scope.async(Dispatchers.IO) {
            BuildBlankTemplateFileCoroutine(manager, template).run()
        }
    }
}

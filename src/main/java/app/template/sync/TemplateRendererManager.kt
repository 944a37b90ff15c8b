/*
 * Builds a preview image for each template and caches it, off the main thread.
 * generateTemplatePreview starts one job per template id. The job prepares the assets, adds the
 * concept, renders a Bitmap on a dedicated single thread, saves it, and then calls back on Main.
 * Three maps keyed by template id hold the running job, the download task and the render Deferred.
 * cancelTemplatePreview uses them to stop one template, and cleanTemplatesPreviewAsync uses them
 * to stop all templates and wipe the cache directories.
 */
package app.template.sync

import android.content.Context
import android.graphics.Bitmap
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import app.render.egl.OffscreenRenderer
import com.google.firebase.storage.FileDownloadTask
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class TemplateRendererManager(val context: Context, val localTemplateSource: LocalTemplateDataSource, val conceptDataSource: ConceptDataSource) : CoroutineScope {

    /**
     * Keep the same renderer to render successive Bitmaps while the size stays the same
     */
    private var renderer: OffscreenRenderer? = null
    /**
     * Because this is a SupervisorJob, a failure in one template's preview job does not cancel the
     * other jobs launched from this scope.
     */
    private val job = SupervisorJob()
    private val previewJobs = ConcurrentHashMap<String, Job>()
    private val downloadTasks = ConcurrentHashMap<String, FileDownloadTask>()
    private val bitmapJobs = ConcurrentHashMap<String, Deferred<Bitmap?>>()
    /**
     * Every read or write of renderer happens inside async on this single thread, so the shared
     * renderer is only touched from one thread.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { task ->
        Thread(task, "TemplatePreviewThread")
    }.asCoroutineDispatcher()

    override val coroutineContext: CoroutineContext = job

    /**
     * Cancel preview template for [template]
     * By canceling current job [previewJobs], running coroutines will throw a CancellationException
     */
    fun cancelTemplatePreview(template: Template) {
        // Removing the id also makes a render step that has not started yet find no entry, so it
        // returns null instead of drawing.
        previewJobs.remove(template.id)?.cancel()
        bitmapJobs.remove(template.id)?.also {
            if (!it.isCancelled) {
                it.cancel(CancellationException("cancelTemplatePreview"))
            }
        }
        val task = downloadTasks.remove(template.id)
        // For a null task, isComplete == false evaluates to false, so a missing entry is skipped.
        if (task?.isComplete == false) {
            task.cancel()
        }
    }

    /**
     * Stop all running job and clean template directory
     */
    suspend fun cleanTemplatesPreviewAsync(clearConcepts: Boolean): Deferred<Boolean> = coroutineScope {
        async(Dispatchers.IO) {
            // Jobs and tasks are cancelled before the maps are cleared, so each one still has a
            // reference when it is stopped.
            previewJobs.values.forEach { it.cancel() }
            with(downloadTasks.filterValues { !it.isComplete && !it.isCanceled }.values.iterator()) {
                while (hasNext()) {
                    next().cancel()
                }
            }
            with(bitmapJobs.filterValues { !it.isCancelled && !it.isCompleted }.values.iterator()) {
                while (hasNext()) {
                    next().cancel(CancellationException("cleanTemplatesPreviewAsync"))
                }
            }
            previewJobs.clear()
            downloadTasks.clear()
            bitmapJobs.clear()

            if (clearConcepts) {
                File(context.cacheDir, "preview/concept").run {
                    if (!exists()) {
                        mkdirs()
                    }
                    deleteRecursively()
                }
            }
            // Preview files are deleted even when clearConcepts is false. Only the concept cache
            // depends on the flag.
            Template.getPreviewDirectory(context).deleteRecursively()
            File(context.cacheDir, "preview/background").run {
                if (!exists()) {
                    mkdirs()
                }
                deleteRecursively()
            }
        }
    }

    fun generateTemplatePreview(template: Template, conceptPreview: Concept, onTemplateGenerated: (template: Template) -> Unit) {
        val mainJob = launch(Dispatchers.IO) {
            val destination = Template.getPreviewCacheFile(context, template.id)
            // An existing non-empty preview file is reused, so the job does nothing and the
            // callback is not called.
            if (!destination.exists() || destination.length() <= 0) {
                // AddConceptCoroutine receives this copy, while the filter-only builder receives
                // the original conceptPreview.
                val concept = conceptPreview.copy(context)
                // Exactly one asset step runs. Filter-only is checked first, then blank, and
                // otherwise the assets are downloaded.
                if (template.filterOnly) {
                    coroutineScope { BuildFilterOnlyTemplateCoroutine(this, this@TemplateRendererManager, template,
                        conceptPreview).run() }.await()
                } else if (template.isBlank) {
                    coroutineScope { BuildBlankTemplateCoroutine(this, this@TemplateRendererManager, template).run() }.await()
                } else {
                    coroutineScope { DownloadAssetsCoroutine(this@TemplateRendererManager, template).downloadAndCreateAssetsAsync(this) }.await()
                }
                coroutineScope { AddConceptCoroutine(this@TemplateRendererManager, template, concept)(this) }.await()
                val bitmap = coroutineScope {
                    async(dispatcher) {
                        // A missing entry means the preview was cancelled or is not registered
                        // yet, so null is returned and nothing is rendered.
                        if (previewJobs.containsKey(template.id)) {
                            // The renderer is rebuilt only when the size differs. For example,
                            // going from 1080x1920 to 1080x1080 destroys the old renderer, while a
                            // second 1080x1920 template reuses it.
                            if (renderer == null || renderer?.getWidth() != template.sdAspectRatio.width || renderer?.getHeight() != template.sdAspectRatio.height) {
                                renderer?.destroy()
                                renderer = OffscreenRenderer(template.sdAspectRatio.width, template.sdAspectRatio.height, true)
                            }
                            renderer?.setTemplate(template)
                            renderer?.getBitmap()
                        } else {
                            null
                        }
                    }
                }.also {
                    // The Deferred is stored so that a cancel can stop a render that is still
                    // waiting for the single thread.
                    bitmapJobs[template.id] = it
                }.await()
                // A null result from saving ends the job early, so the callback is skipped.
                coroutineScope { SavePreviewCoroutine(destination, bitmap).saveTemplatePreviewBitmapAsync(this) }.await()
                    ?: return@launch
                // The callback runs on the main thread, once the preview file is saved.
                launch(Dispatchers.Main) {
                    onTemplateGenerated(template)
                }
            }
        }

        previewJobs[template.id] = mainJob
    }
}

/*
 * Gives the app suspend entry points for keeping templates on the device: fetching, creating,
 * updating, exporting, saving, renaming, copying and deleting templates and their batch-mode
 * folders. Each public method wraps its work in coroutineScope and returns a Deferred, mostly by
 * handing the work to a helper object built with this data source, so the helpers reach back into
 * its context, file, remote and concept sources. coroutineScope waits for the async children it
 * starts, so the Deferreds built with async here are already finished when the caller receives
 * them. Of the nested classes, UpdateTemplateIdFileBlock looks up the template stored under a new
 * id, moves the files and resaves the JSON. EnsureAssetsReadyScope picks a branch by the
 * template's origin, downloads and copies missing assets, rebuilds the concepts and finally marks
 * the template active in TemplateSyncManager.
 */
package template.datasource

import android.content.Context
import android.graphics.Bitmap
import app.exception.NetworkException
import app.imageutil.isNetworkAvailable
import app.storage.PreferencesStore
import app.storage.StorageLocation
import app.template.sync.RenderStatus
import app.template.sync.TemplateSyncManager
import com.google.gson.Gson
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import java.io.File
import java.io.FileReader
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Local data source for template operations.
 * Handles template file storage, retrieval, and management.
 */
class LocalTemplateDataSource(
    val context: Context,
    private val sharedPreferences: PreferencesStore,
    internal val localFileDataSource: LocalFileDataSource,
    internal val remoteFileDataSource: RemoteFileDataSource,
    internal val firebaseStorageDataSource: FirebaseStorageDataSource,
    val conceptDataSource: ConceptDataSource,
) {

    /**
     * Runs FetchTemplatesContinuation on the IO dispatcher and passes the debug flag through
     * unchanged.
     */
    suspend fun fetchTemplates(
        debug: Boolean = false,
    ): Deferred<ArrayList<Template>> = coroutineScope {
        async(Dispatchers.IO) {
            FetchTemplatesContinuation(this@LocalTemplateDataSource, debug)()
        }
    }

    /**
     * Runs FetchTemplateWork on the IO dispatcher, so the Deferred holds null when the id has no
     * template.json on disk.
     */
    suspend fun fetchTemplate(id: String): Deferred<Template?> = coroutineScope {
        async(Dispatchers.IO) {
            FetchTemplateWork(id).run()
        }
    }

    suspend fun createTemplate(
        bitmap: Bitmap,
        mask: LabeledMask,
        conceptId: Int,
    ): Deferred<Template> = coroutineScope {
        BatchModeTemplateScope(mask, this@LocalTemplateDataSource, bitmap, conceptId).createTemplateAsync(this)
    }

    /**
     * Passes batchMode as the hasMask argument and conceptId as the maskIndex argument of
     * createTemplateAsync, so with the defaults the call gets false and 0.
     */
    suspend fun processBitmapWithDefaults(
        bitmap: Bitmap,
        mask: LabeledMask,
        batchMode: Boolean = false,
        conceptId: Int = 0,
    ): Deferred<Template> = createTemplateAsync(bitmap, mask, batchMode, conceptId)

    suspend fun updateTemplate(
        template: Template,
        isUserTemplate: Boolean,
        onDownloadProgressChange: ((Float) -> Unit)?,
    ): Deferred<Template> = coroutineScope {
        // The progress callback may be null, so it is wrapped in OptionalProgressForwarder to give
        // EnsureAssetsReadyScope the non-null (Float) -> Unit it takes.
        EnsureAssetsReadyScope(template, isUserTemplate, OptionalProgressForwarder(onDownloadProgressChange))(this)
    }

    suspend fun exportTemplateToFile(
        template: Template,
        location: StorageLocation,
        onProgress: ((Float) -> Unit)?,
    ): Deferred<File> = downloadTemplateAssetsAsync(template, location, OptionalProgressForwarder(onProgress))

    /** [previewBitmap] is written as template.jpg, [exportBitmap] as the export file. */
    suspend fun saveTemplateData(
        template: Template,
        previewBitmap: Bitmap?,
        exportBitmap: Bitmap? = null,
    ): Deferred<Template> = coroutineScope {
        async(Dispatchers.IO) {
            SaveTemplateDataContinuation(this@LocalTemplateDataSource, template, previewBitmap, exportBitmap).invoke()
        }
    }

    suspend fun saveTemplateState(
        template: Template,
        isEnabled: Boolean,
    ): Deferred<Int> = coroutineScope {
        FindConceptIndexScope(template, isEnabled)(this)
    }

    suspend fun deleteTemplate(template: Template?): Deferred<Boolean> = coroutineScope {
        DeleteTemplateDirectoryScope(template, this@LocalTemplateDataSource).deleteAsync(this)
    }

    suspend fun deleteTemplatesDirectory(): Deferred<Boolean> = coroutineScope {
        async(Dispatchers.IO) {
            DeleteTemplatesDirectoryCoroutine(this@LocalTemplateDataSource).delete()
        }
    }

    internal suspend fun ensureAssetsOnDevice(template: Template): Deferred<Boolean> = coroutineScope {
        EnsureAssetsOnDevice(this, template, this@LocalTemplateDataSource)()
    }

    internal suspend fun ensureOnlyOneTemplateNotLogged(idToKeep: String): Deferred<Boolean> = coroutineScope {
        EnsureOnlyOneTemplateNotLogged(this, this@LocalTemplateDataSource, idToKeep)()
    }

    fun hasBatchModeImages(): Boolean {
        // A missing key reads as the empty default, and a null result falls back to false, so only
        // a stored non-empty string counts as having batch images.
        return sharedPreferences.getString("BatchModeImages", "")?.isNotEmpty() ?: false
    }

    suspend fun loadBatchTemplate(conceptId: Int): Deferred<Template?> = coroutineScope {
        async(Dispatchers.IO) {
            LoadBatchTemplateContinuation(this@LocalTemplateDataSource, conceptId)()
        }
    }

    suspend fun cleanBatchModeDirectories(conceptId: Int): Deferred<Boolean> = coroutineScope {
        async {
            val batchDirectory = Template.getBatchModeDirectory(context, conceptId)
            if (batchDirectory.exists()) {
                batchDirectory.deleteRecursively()
            }
            // Temporary draft directory for the same batch entry
            val tempDirectory = File(context.filesDir, "batch_mode/draft_temp_$conceptId")
            if (tempDirectory.exists()) {
                tempDirectory.deleteRecursively()
            }
            // Reports true whatever the deletions returned, including when neither directory
            // existed.
            true
        }
    }

    suspend fun cleanBatchModeTemplates(): Deferred<Boolean> = coroutineScope {
        async {
            // Removes the whole batch_mode folder under filesDir, including every draft_temp_
            // folder that cleanBatchModeDirectories deletes one at a time; the Deferred carries
            // the result of deleteRecursively.
            File(context.filesDir, "batch_mode").deleteRecursively()
        }
    }

    suspend fun copyTemplate(template: Template?, newTemplate: Template?): Deferred<Template?> = coroutineScope {
        MergeTemplateScope(template, newTemplate)(this)
    }

    /**
     * The new name is passed as the new id, so renaming moves the template's files into the
     * directory resolved for that name.
     */
    suspend fun renameTemplate(template: Template, newName: String): Deferred<Template?> = updateTemplateIdAsync(template, newName)

    /** A copy of [template], whose files are downloaded first when only its template.json is here (a template pulled from the backend); a failed download throws. */
    suspend fun reloadTemplate(template: Template): Deferred<Template> {
        if (!ensureAssetsOnDevice(template).await()) run {
            // The exported folder is only a temporary copy: its assets are copied into the
            // template's directory first, and the folder is deleted only after that copy has
            // completed.
            exportTemplateToFile(template, StorageLocation.USER, null).await().let { localFileDataSource.copyTemplateAssetsAsync(template, it).await(); it.deleteRecursively() }
        }
        return duplicateTemplateAsync(template)
    }

    suspend fun syncTemplate(template: Template?): Deferred<Template?> = saveTemplateJsonAsync(template)

    suspend fun loadTemplatePreview(template: Template): Deferred<RenderStatus> = duplicateThenDeleteTemplateAsync(template)

    /**
     * Saves [template] as JSON
     *
     * @param template template to save
     */
    suspend fun saveTemplateJsonAsync(template: Template?) = coroutineScope {
        async(Dispatchers.IO) {
            SaveTemplateJsonContinuation(template = template, templateDataSource = this@LocalTemplateDataSource)()
        }
    }

    /**
     * Returns the directory where the assets of [template] are located, after removing every file
     * not listed in [fileNames]. The directory is created if it does not exist.
     *
     * @param template template with assets
     * @param fileNames names of the files to keep
     */
    suspend fun cleanTemplateAssetsDirectoryAsync(
        template: Template,
        fileNames: ArrayList<String> = arrayListOf("template.json")
    ) = coroutineScope {
        async(Dispatchers.IO) {
            CleanTemplateAssetsDirectoryFileBlock(
                dataSource = this@LocalTemplateDataSource,
                template = template,
                fileNames = fileNames
            ).run()
        }
    }

    /**
     * Creates a new template sized like [bitmap] and adds the concepts created for it.
     *
     * @param bitmap source bitmap of the template.
     * @param labeledMask labeled mask used to build the concept.
     * @param hasMask passed to the new template.
     * @param maskIndex passed to the new template.
     */
    suspend fun createTemplateAsync(
        bitmap: Bitmap,
        labeledMask: LabeledMask,
        hasMask: Boolean,
        maskIndex: Int
    ) = coroutineScope {
        async(Dispatchers.IO) {
            CreateTemplateInnerBlock(
                bitmap = bitmap,
                labeledMask = labeledMask,
                hasMask = hasMask,
                maskIndex = maskIndex,
                dataSource = this@LocalTemplateDataSource
            ).run()
        }
    }

    /**
     * Gives [source] the id and update date of the template fetched for [newId], moves its
     * directory to the one of [newId] and syncs it.
     *
     * @param source template to update
     * @param newId new id of template
     */
    suspend fun updateTemplateIdAsync(
        source: Template,
        newId: String
    ) = coroutineScope {
        async(Dispatchers.IO) {
            UpdateTemplateIdFileBlock(template = source, dataSource = this@LocalTemplateDataSource, newId = newId).run()
        }
    }

    class UpdateTemplateIdFileBlock(
        private val template: Template,
        private val dataSource: LocalTemplateDataSource,
        private val newId: String
    ) {
        /**
         * Both directories are resolved when the block is built, before run changes template.id,
         * so oldTemplateDirectory still points at the directory of the template's current id.
         */
        private var oldTemplateDirectory = template.getDirectory(dataSource.context)
        private var newTemplateDirectory = Template.getTemplateFile(dataSource.context, newId)

        /**
         * With no template fetched, the dates stay unchanged, but the id still becomes newId, the
         * directory that the files move to.
         */
        suspend fun run() = dataSource.fetchTemplate(id = newId).await().let { newTemplate ->
            template.id = newTemplate?.id ?: newId
            newTemplate?.let {
                template.updatedAt = it.updatedAt
                // updatedAt comes from the template already stored under newId, while
                // localUpdatedAt records the moment of this move.
                template.localUpdatedAt = Instant.now().toString()
            }
            // Copying overwrites clashing files in the target, and the source is deleted only
            // after the copy; a failed copy throws before anything is removed.
            oldTemplateDirectory.copyRecursively(newTemplateDirectory, true)
            oldTemplateDirectory.deleteRecursively()
            // The value of syncTemplate for the updated template becomes the result of run, and so
            // the value of the Deferred from updateTemplateIdAsync.
            dataSource.syncTemplate(template).await()
        }
    }


    private inner class FetchTemplateWork(private val templateId: String) {
        // Reads the locally saved template.json and marks it as a user template; null when there is none
        suspend fun run(): Template? {
            // getTemplateFile gives the folder for the id, and the JSON is read from template.json
            // inside it.
            val templateFile = File(Template.getTemplateFile(context, templateId), "template.json")
            if (!templateFile.exists()) return null
            val gson = Gson()
            // use closes the reader even when Gson throws on malformed JSON.
            val template = FileReader(templateFile).use { gson.fromJson(it, Template::class.java) }
            // The flag is set after parsing, so any stored value is overridden and every template
            // loaded here counts as a user template.
            template.isUserTemplate = true
            return template
        }
    }

    private inner class EnsureAssetsReadyScope(
        private val template: Template,
        private val isUserTemplate: Boolean,
        private val onProgress: (Float) -> Unit
    ) {
        /**
         * The work runs as a child of the caller's scope on IO, so the coroutineScope in
         * updateTemplate waits for it before returning.
         */
        operator fun invoke(externalScope: CoroutineScope): Deferred<Template> =
            externalScope.async(Dispatchers.IO) { EnsureAssetsReadyWork().run() }

        private inner class EnsureAssetsReadyWork {
            // Ensures assets are on device, exports if needed, then creates the template's concepts
            suspend fun run(): Template {
                // Templates from a scanned image or from batch mode skip all asset and concept
                // work and only become the active template.
                if (!template.isFromScannedImage && !template.isFromBatchMode) {
                    if (template.isFromPreview) {
                        // Cleaning runs first and leaves only template.json in the asset
                        // directory, before any concept is saved.
                        cleanTemplateAssetsDirectoryAsync(template).await()
                        for (concept in template.concepts) {
                            conceptDataSource.saveConcept(template, concept).await()
                        }
                        template.codedConcepts = conceptDataSource.saveCodedConcepts(template).await()
                        // The list is emptied before createConceptsFromTemplateDefaults is called,
                        // so that call sees a template with no concepts, and its result then
                        // replaces the list.
                        template.concepts = ArrayList()
                        template.concepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                        TemplateSyncManager.setActiveTemplate(template.id)
                        return template
                    } else {
                        if (template.isBlank) {
                            val blankConcept = conceptDataSource.copyTemplateConcept(template).await()
                            // The copied concept goes first in the list, ahead of any concepts the
                            // blank template already has.
                            template.concepts.add(0, blankConcept)
                            TemplateSyncManager.setActiveTemplate(template.id)
                            return template
                        }
                        if (template.isUserTemplate) {
                            // The network check happens only when the assets are missing, so a
                            // user template whose files are already on the device needs no
                            // connection here.
                            if (!ensureAssetsOnDevice(template).await()) {
                                if (!isNetworkAvailable(context)) {
                                    throw NetworkException(Exception("Network is unavailable"))
                                }
                                val tempDir = exportTemplateToFile(
                                    template,
                                    StorageLocation.USER
                                ) { progress -> onProgress(progress) }.await()
                                // Order matters: download into a temp folder, clean the asset
                                // directory down to template.json, copy the downloaded assets in,
                                // then drop the temp folder. Cleaning after the copy would delete
                                // the new assets.
                                cleanTemplateAssetsDirectoryAsync(template).await()
                                tempDir?.let {
                                    localFileDataSource.copyTemplateAssetsAsync(template, it).await()
                                    it.deleteRecursively()
                                }
                            }
                            val codedConcepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                            // Concepts of a stored user template are marked not replaceable,
                            // unlike the concepts built further down for other downloaded
                            // templates.
                            codedConcepts.forEach { concept -> concept.codedConcept.isReplaceable = false }
                            template.concepts = codedConcepts
                            // The size is recomputed from aspectRatio instead of being kept from
                            // the stored JSON.
                            template.size = template.aspectRatio.size()
                            TemplateSyncManager.setActiveTemplate(template.id)
                            return template
                        }
                        // This reads the isUserTemplate argument, not the template's own flag,
                        // which is always false on this path because true returned above; true
                        // picks USER storage, false picks GENERIC.
                        val storageLocation = if (isUserTemplate) StorageLocation.USER else StorageLocation.GENERIC
                        val tempDir = exportTemplateToFile(
                            template,
                            storageLocation
                        ) { progress -> onProgress(progress) }.await()
                        cleanTemplateAssetsDirectoryAsync(template).await()
                        tempDir?.let {
                            localFileDataSource.copyTemplateAssetsAsync(template, it).await()
                            it.deleteRecursively()
                        }
                    }
                    template.concepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                    template.size = template.aspectRatio.size()
                    // Copies the argument onto the template only when it is true; a false argument
                    // leaves the flag as it was.
                    if (isUserTemplate) template.isUserTemplate = true
                    TemplateSyncManager.setActiveTemplate(template.id)
                    return template
                }
                // Scanned and batch-mode templates reach this point with no changes besides
                // becoming active.
                TemplateSyncManager.setActiveTemplate(template.id)
                return template
            }
        }
    }
}

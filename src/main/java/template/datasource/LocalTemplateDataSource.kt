package template.datasource

import com.google.gson.Gson
import com.syrerex.models.Template
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.storage.StorageLocation
import app.exception.NetworkException
import app.imageutil.isNetworkAvailable
import app.template.sync.TemplateSyncManager

class LocalTemplateDataSource {

    private inner class FetchTemplateWork(private val templateId: String) {
        // Reads the locally saved template.json and marks it as a user template; null when there is none
        suspend fun run(): Template? {
            val templateFile = File(Template.getDirectory(context, templateId), "template.json")
            if (!templateFile.exists()) return null
            val gson = Gson()
            val reader = FileReader(templateFile)
            val template = gson.fromJson(reader, Template::class.java)
            reader.close()
            // The flag is set after parsing, overriding whatever the file held.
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
         * The work runs on the IO dispatcher within the caller's scope, so cancelling that scope
         * cancels it.
         */
        operator fun invoke(externalScope: CoroutineScope): Deferred<Template> =
            externalScope.async(Dispatchers.IO) { EnsureAssetsReadyWork().run() }

        private inner class EnsureAssetsReadyWork {
            // Ensures assets are on device, exports if needed, then creates the template's concepts
            suspend fun run(): Template {
                // Templates from a scanned image or batch mode skip all asset and concept work;
                // only the current template id is set for them.
                if (!template.isFromScannedImage && !template.isFromBatchMode) {
                    if (template.isFromPreview) {
                        copyTemplateFilesWithDefaults(template).await()
                        for (concept in template.concepts) {
                            conceptDataSource.saveConcept(template, concept).await()
                        }
                        val codedConcepts = conceptDataSource.buildCodedConceptsContinuation(template).await()
                        template.codedConcepts = codedConcepts
                        // The concept list is emptied first, so createConceptsFromTemplateDefaults
                        // runs while template.concepts is empty.
                        template.concepts = ArrayList()
                        template.concepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                        TemplateSyncManager.setCurrentTemplateId(template.id)
                        return template
                    } else {
                        if (template.isBlank) {
                            val blankConcept = conceptDataSource.copyTemplateConcept(template).await()
                            // The blank concept goes to index 0, ahead of any existing concepts,
                            // and blank templates never export.
                            template.concepts.add(0, blankConcept)
                            TemplateSyncManager.setCurrentTemplateId(template.id)
                            return template
                        }
                        if (template.isUserTemplate) {
                            // Export runs only when assets are missing, and the network check
                            // comes first so an offline device throws NetworkException before any
                            // export starts.
                            if (!ensureAssetsOnDevice(template).await()) {
                                val appContext = context
                                if (!isNetworkAvailable(appContext)) {
                                    throw NetworkException(Exception("Network is unavailable"))
                                }
                                val tempDir = exportTemplateToFile(
                                    template,
                                    StorageLocation.USER
                                ) { progress -> onProgress(progress) }.await()
                                // Defaults are copied before the exported assets, and the
                                // temporary directory is deleted only after that copy finishes; a
                                // null directory skips both.
                                copyTemplateFilesWithDefaults(template).await()
                                tempDir?.let {
                                    localFileDataSource.copyTemplateAssets(template, it).await()
                                    it.deleteRecursively()
                                }
                            }
                            val codedConcepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                            // Concepts of a user template are marked not replaceable.
                            codedConcepts.forEach { concept -> concept.getCodedConcept().setReplaceable(false) }
                            template.concepts = codedConcepts
                            template.size = template.aspectRatio.size()
                            TemplateSyncManager.setCurrentTemplateId(template.id)
                            return template
                        }
                        // The storage location follows the constructor flag, since templates
                        // already flagged as user templates have returned above.
                        val storageLocation = if (isUserTemplate) StorageLocation.USER else StorageLocation.GENERIC
                        val tempDir = exportTemplateToFile(
                            template,
                            storageLocation
                        ) { progress -> onProgress(progress) }.await()
                        copyTemplateFilesWithDefaults(template).await()
                        tempDir?.let {
                            localFileDataSource.copyTemplateAssets(template, it).await()
                            it.deleteRecursively()
                        }
                    }
                    val codedConcepts = conceptDataSource.createConceptsFromTemplateDefaults(template).await()
                    template.concepts = codedConcepts
                    template.size = template.aspectRatio.size()
                    // This only sets the flag to true and never clears it.
                    if (isUserTemplate) template.isUserTemplate = true
                    TemplateSyncManager.setCurrentTemplateId(template.id)
                    return template
                }
                TemplateSyncManager.setCurrentTemplateId(template.id)
                return template
            }
        }
    }
}

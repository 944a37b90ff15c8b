package template.datasource

import android.content.Context
import android.graphics.Bitmap
import app.storage.PreferencesStore
import app.storage.StorageLocation
import app.template.sync.RenderStatus
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Local data source for template operations.
 * Handles template file storage, retrieval, and management.
 */
class LocalTemplateDataSource(
    private val context: Context,
    private val sharedPreferences: PreferencesStore,
    private val localFileDataSource: LocalFileDataSource,
    private val remoteFileDataSource: RemoteFileDataSource,
    private val firebaseStorageDataSource: FirebaseStorageDataSource,
    private val conceptDataSource: ConceptDataSource,
) {

    /**
     * coroutineScope waits for its child, so the returned Deferred has already completed when this
     * returns and await never suspends. The same holds for every method here built as
     * coroutineScope plus async.
     */
    suspend fun fetchTemplates(
        debug: Boolean,
    ): Deferred<ArrayList<Template>> = coroutineScope {
        async {
            arrayListOf<Template>()
        }
    }

    suspend fun fetchTemplatesWithDefaults(
        debug: Boolean = false,
    ): Deferred<ArrayList<Template>> {
        return fetchTemplates(debug)
    }

    suspend fun fetchTemplate(templateId: String): Deferred<Template> = coroutineScope {
        async(Dispatchers.IO) {
            Template()
        }
    }

    suspend fun createTemplate(
        bitmap: Bitmap,
        mask: LabeledMask,
        conceptId: Int,
    ): Deferred<Template> = coroutineScope {
        async {
            Template()
        }
    }

    suspend fun processBitmapWithDefaults(
        bitmap: Bitmap,
        mask: LabeledMask,
        batchMode: Boolean = false,
        conceptId: Int = 0,
    ): Deferred<Template> = coroutineScope {
        async {
            Template()
        }
    }

    suspend fun updateTemplate(
        template: Template,
        removeUnusedAssets: Boolean,
        onProgress: (Float) -> Unit,
    ): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }

    fun getContext(): Context = context

    suspend fun exportTemplateToFile(
        template: Template,
        location: StorageLocation,
        onProgress: (Float) -> Unit,
    ): Deferred<File> = coroutineScope {
        async {
            // Every export resolves to this one path in the cache directory, whatever the template
            // or location. Only the File object is built here, and nothing is written to it.
            File(context.cacheDir, "template.pro")
        }
    }

    suspend fun saveTemplateData(
        template: Template,
        templateBitmap: Bitmap,
        previewBitmap: Bitmap?,
    ): Deferred<Template> = coroutineScope {
        async(Dispatchers.IO) {
            template
        }
    }

    suspend fun saveTemplateDataWithDefaults(
        template: Template,
        templateBitmap: Bitmap,
        previewBitmap: Bitmap? = null,
    ): Deferred<Template> {
        return saveTemplateData(template, templateBitmap, null)
    }

    suspend fun saveTemplateState(
        template: Template,
        isEnabled: Boolean,
    ): Deferred<Int> = coroutineScope {
        async {
            0
        }
    }

    suspend fun deleteTemplate(template: Template): Deferred<Boolean> = coroutineScope {
        async {
            true
        }
    }

    suspend fun deleteTemplatesDirectory(): Deferred<Boolean> = coroutineScope {
        async {
            true
        }
    }

    fun hasBatchModeImages(): Boolean {
        // A missing key, a null value and an empty string all count as having no batch images.
        return sharedPreferences.getString("BatchModeImages", "")?.isNotEmpty() ?: false
    }

    suspend fun loadBatchTemplate(conceptId: Int): Deferred<Template> = coroutineScope {
        async(Dispatchers.IO) {
            Template()
        }
    }

    /**
     * Returns true whether or not either deletion succeeded. A directory that does not exist is
     * skipped.
     */
    suspend fun cleanBatchModeDirectories(conceptId: Int): Deferred<Boolean> = coroutineScope {
        async {
            val batchDirectory = Template.batchModeDirectory(context, conceptId)
            if (batchDirectory.exists()) {
                batchDirectory.deleteRecursively()
            }
            // Temporary draft directory for the same batch entry
            val tempDirectory = File(context.filesDir, "batch_mode/draft_temp_$conceptId")
            if (tempDirectory.exists()) {
                tempDirectory.deleteRecursively()
            }
            true
        }
    }

    suspend fun cleanBatchModeTemplates(): Deferred<Boolean> = coroutineScope {
        async {
            // Removes every batch entry at once, including each draft_temp directory.
            // deleteRecursively reports true when the directory is absent, and false if anything
            // remains after it deleted what it could.
            File(context.filesDir, "batch_mode").deleteRecursively()
        }
    }

    suspend fun copyTemplate(template: Template, newTemplate: Template): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }

    suspend fun renameTemplate(template: Template, newName: String): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }

    suspend fun reloadTemplate(template: Template): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }

    suspend fun syncTemplate(template: Template): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }

    suspend fun loadTemplatePreview(template: Template): Deferred<RenderStatus> = coroutineScope {
        async {
            RenderStatus.RESOLVED
        }
    }

    suspend fun copyTemplateFilesWithDefaults(
        template: Template,
        fileNames: ArrayList<String> = arrayListOf("template.json"),
    ): Deferred<Template> = coroutineScope {
        async {
            template
        }
    }
}

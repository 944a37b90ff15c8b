package template.datasource

import android.graphics.Bitmap
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LocalTemplateDataSource {
    /**
     * Saves [template] as JSON
     *
     * @param template template to save
     */
    suspend fun saveTemplateJsonAsync(template: Template) = coroutineScope {
        // coroutineScope returns only after this child completes, so the returned Deferred is
        // already finished and any failure is thrown from this call.
        async(Dispatchers.IO) {
            SaveTemplateJsonContinuation(template = template, dataSource = this@LocalTemplateDataSource).run()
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
        fileNames: ArrayList<String>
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
         * Captured at construction, before run() overwrites template.id.
         */
        private var oldTemplateDirectory = template.getDirectory(dataSource.context)
        private var newTemplateDirectory = Template.directoryFor(dataSource.context, newId)

        /**
         * With no template fetched, the id and dates stay unchanged, but the files still move to
         * the directory of newId.
         */
        suspend fun run() = dataSource.fetchTemplate(id = newId).await().let { newTemplate ->
            newTemplate?.let {
                template.id = it.id
                template.updatedAt = it.updatedAt
                // Instant.toString() gives an ISO-8601 UTC string.
                template.localUpdatedAt = Instant.now().toString()
            }
            // overwrite=true replaces files already in the target. A failed copy throws, so the
            // old directory is removed only after a complete copy.
            oldTemplateDirectory.copyRecursively(newTemplateDirectory, true)
            oldTemplateDirectory.deleteRecursively()
            // Sync runs after the move, with the updated fields.
            dataSource.syncTemplate(template).await()
        }
    }
}

/*
 * Describes a design template: Gson serializes its plain fields, and its @Transient fields hold
 * editor state that stays in memory only. The companion object resolves folders and files under
 * the app's files and cache directories, and most of its methods create missing folders on access.
 * An instance finds its own folder through directoryPath, which switches between a numbered
 * batch-mode draft folder and a per-id user template folder. Sync status comes from the timestamps
 * and the deletion flag (localState), combined with whether TemplateSyncManager has started
 * (remoteState). copy() round-trips the object through JSON, and duplicate() uses that copy to
 * mint a new template.
 */
package com.syrerex.models

import android.content.Context
import android.net.Uri
import android.util.Size
import androidx.annotation.Keep
import app.template.sync.TemplateSyncManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.syrerex.application.AppSession
import com.syrerex.features.template_edit.data.concept.Concept
import java.io.File
import java.util.UUID

@Keep
data class Template(
    internal var sdAspectRatio: AspectRatio,
    internal var aspectRatio: AspectRatio,
    internal var codedConcepts: List<CodedConcept>,
    internal var imagePath: String,
    internal var categoryId: String,
    internal var assetsPath: String,
    internal var sdAssetsPath: String,
    internal var id: String,
    internal var name: String,
    internal val priority: Float,
    internal var filterOnly: Boolean,
    internal val replaceBackgroundOverride: Boolean,
    internal var thumbOverride: String? = null,
    internal var isPro: Boolean,
    @SerializedName("private")
    internal var isPrivate: Boolean = true,
    internal var userId: Int = 0,
    internal var updatedAt: String,
    internal var localUpdatedAt: String = "0001-01-01T00:00:00.000000Z",
    internal var deletedAt: String? = null,
    internal var isSynced: Boolean = true,
    internal var isPendingDeletion: Boolean = false,

    @Transient
    var concepts: MutableList<Concept> = mutableListOf(),
    @Transient
    var size: Size = Size(2000, 2000),
    @Transient
    var isBlank: Boolean = false,
    @Transient
    var blankTemplate: BlankTemplate? = null,
    @Transient
    var isCustom: Boolean = false,
    @Transient
    var isUserTemplate: Boolean = false,
    @Transient
    var isFromBatchMode: Boolean = false,
    @Transient
    var isFromScannedImage: Boolean = false,
    @Transient
    var isFromPreview: Boolean = false,
    @Transient
    var batchModeIndex: Int = 0
) {
    companion object {
        private const val EXPORT_FILE_NAME = "export"
        const val PREVIEW_FILE_NAME = "template.jpg"
        const val JSON_FILE_NAME = "template.json"
        const val WATERMARK_TRANSLATION = 40F
        const val DRAFT_BATCH_MODE_DIRECTORY = "batch_mode"
        const val DRAFT_BATCH_MODE_TEMPLATE_DIRECTORY = "draft"

        //region DIRECTORIES

        const val CLASSIC_TEMPLATES_DIRECTORY = "classic"

        /**
         * Both getTemplatesDirectory and directoryPath use this folder, so
         * getTemplateFile(context, id) and getDirectory for a non-batch template with the same id
         * point to one location.
         */
        const val USER_TEMPLATES_DIRECTORY = "templates"

        // region USER TEMPLATES METADATA

        private const val USER_TEMPLATES_PREVIEW_DIRECTORY = "preview/templates"

        // endregion USER TEMPLATES METADATA

        // endregion DIRECTORIES

        private const val USER_ID_DEFAULT = 0
        private const val USER_ID_OFFICIAL = 2
        /**
         * An updatedAt equal to this sentinel marks a template the server has never acknowledged,
         * which localState reports as CREATE.
         */
        const val UPDATED_AT_CONSTANT = "0001-01-01T00:00:00.000000Z"

        /**
         * This makes only the single-level templates folder under filesDir.
         */
        fun getTemplatesDirectory(context: Context): File {
            val directory = File(context.filesDir, USER_TEMPLATES_DIRECTORY)
            if (!directory.exists()) {
                directory.mkdir()
            }
            return directory
        }

        /**
         * mkdirs is needed here because the relative path has two levels under cacheDir.
         */
        fun getPreviewDirectory(context: Context): File {
            val directory = File(context.cacheDir, USER_TEMPLATES_PREVIEW_DIRECTORY)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        }

        /**
         * Only the parent templates folder is created; the per-id folder is created later by
         * getDirectory.
         */
        fun getTemplateFile(context: Context, templateId: String): File {
            val directory = getTemplatesDirectory(context)
            return File(directory, templateId)
        }

        fun getPreviewCacheFile(context: Context, templateId: String): File {
            val directory = getPreviewDirectory(context)
            return File(directory, "$templateId.jpg")
        }

        /**
         * The new random id and the sentinel updatedAt make localState report CREATE, as long as
         * the copied isPendingDeletion is false. With fromClassic, the category and every asset
         * path are cleared and the copy is marked unsynced.
         */
        fun duplicate(existingTemplate: Template, fromClassic: Boolean = false): Template {
            val copy = existingTemplate.copy()
            copy.id = UUID.randomUUID().toString()
            copy.isPrivate = true
            copy.updatedAt = UPDATED_AT_CONSTANT
            copy.userId = USER_ID_DEFAULT
            if (fromClassic) {
                copy.categoryId = ""
                copy.isSynced = false
                copy.assetsPath = ""
                copy.sdAssetsPath = ""
                copy.imagePath = ""
            }
            return copy
        }

        /**
         * This moves only the first watermark to the front and leaves everything else in order, so
         * [A, W1, B, W2] becomes [W1, A, B, W2]. A list with no watermark comes back as an
         * unchanged copy, and the input list is never modified.
         */
        fun prioritizeWatermark(concepts: List<Concept>): List<Concept> {
            val watermarks = concepts.filter { it.label == ObjectCategory.WATERMARK }
            val newConcepts: MutableList<Concept> = concepts.toMutableList()
            watermarks.getOrNull(0)?.let {
                newConcepts.remove(it)
                newConcepts.add(0, it)
            }
            return newConcepts
        }

        fun getBatchModeDirectory(context: Context, index: Int): File {
            // Index 3 gives filesDir/batch_mode/draft_3, the same folder that directoryPath yields
            // for a batch-mode template with batchModeIndex 3. This method does not create the
            // folder.
            return File(context.filesDir, "$DRAFT_BATCH_MODE_DIRECTORY/$DRAFT_BATCH_MODE_TEMPLATE_DIRECTORY" + "_" + "$index")
        }

        fun getClassicTemplateDirectory(context: Context, templateId: String): File {
            val mainDirectory = File(context.cacheDir, CLASSIC_TEMPLATES_DIRECTORY)
            if (!mainDirectory.exists()) {
                mainDirectory.mkdirs()
            }
            val directory = File(mainDirectory, templateId)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        }

        fun getExportFileName(): String {
            // The name depends on the extension set in the current session, so the file's name
            // changes whenever that setting changes.
            return "$EXPORT_FILE_NAME${AppSession.getInstance().getExportFileExtension()}"
        }

        /**
         * A draft counts as complete only when its folder holds both the export image, under the
         * current export name, and template.json.
         */
        fun hasCompleteBatchDraft(context: Context, index: Int): Boolean {
            val directory = getBatchModeDirectory(context, index)
            return if (!directory.exists()) {
                false
            } else {
                val backgroundFile = File(directory, getExportFileName())
                val jsonFile = File(directory, JSON_FILE_NAME)
                backgroundFile.exists() && jsonFile.exists()
            }
        }
    }


    /**
     * This builds a blank 2000x2000 template through the concepts-and-size constructor.
     */
    constructor() : this(mutableListOf(), Size(2000, 2000))

    constructor(size: Size) : this(mutableListOf(), size)

    /**
     * The index is stored only in batch mode; otherwise batchModeIndex stays 0.
     */
    constructor(size: Size, isFromBatchMode: Boolean, index: Int = 0) : this(size) {
        this.isFromBatchMode = isFromBatchMode
        if (isFromBatchMode) {
            this.batchModeIndex = index
        }
    }

    /**
     * Both aspect ratios come from size, the id is a fresh UUID, priority is 10 and the template
     * is private. Both timestamps are the sentinel, so a new template starts in the CREATE state.
     */
    constructor(concepts: MutableList<Concept>, size: Size) : this(
        AspectRatio(size.width,size.height), AspectRatio(size.width,size.height),
        mutableListOf(), "", "", "", "", UUID.randomUUID().toString(),
        "", 10F, false, false,
        null, false, true, USER_ID_DEFAULT,
        "0001-01-01T00:00:00.000000Z" , "0001-01-01T00:00:00.000000Z", null, true, false,
        concepts, size
    )

    /**
     * This path is relative to filesDir, and every path and folder helper below is built on it.
     */
    val directoryPath: String
        get() {
            return if (isFromBatchMode) {
                "$DRAFT_BATCH_MODE_DIRECTORY/$DRAFT_BATCH_MODE_TEMPLATE_DIRECTORY" + "_" + "$batchModeIndex"
            } else {
                "$USER_TEMPLATES_DIRECTORY/$id"
            }
        }

    /**
     * The folder is created on first access, so getPreviewFile always points into an existing
     * folder.
     */
    fun getDirectory(context: Context): File {
        val folder = File(context.filesDir, directoryPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    fun getPreviewFile(context: Context): File {
        return File(getDirectory(context), PREVIEW_FILE_NAME)
    }

    /**
     * The order of the checks matters: a pending deletion wins even for a never-uploaded template.
     * UPDATE relies on plain string comparison, which matches time order only when both timestamps
     * share the sentinel's fixed-width format.
     */
    val localState: LocalState
        get() = when {
            isPendingDeletion -> LocalState.DELETE
            updatedAt == UPDATED_AT_CONSTANT -> LocalState.CREATE
            localUpdatedAt > updatedAt -> LocalState.UPDATE
            else -> LocalState.UP_TO_DATE
        }

    /**
     * This builds the same location as getPreviewFile, but as a string and without creating the
     * folder.
     */
    fun getPreviewPath(context: Context): String {
        return listOfNotNull(context.filesDir.absolutePath,  directoryPath, PREVIEW_FILE_NAME).joinToString("/")
    }

    fun getExportPath(context: Context): String {
        return listOfNotNull(context.filesDir.absolutePath,  directoryPath, getExportFileName()).joinToString("/")
    }


    /**
     * The template id is appended as the final path segment of a fixed base URI.
     */
    val sharingUri: Uri
        get() = Uri.parse("https://share.example").buildUpon().appendPath(id).build()

    /**
     * DELETE does not count as requiring an update, so a template pending deletion reports SYNCED.
     */
    val remoteState: RemoteState
        get() {
            val requiresUpdate =
                localState == LocalState.CREATE || localState == LocalState.UPDATE

            return when {
                TemplateSyncManager.isStarted() && requiresUpdate -> RemoteState.SYNCING
                requiresUpdate -> RemoteState.OFFLINE
                else -> RemoteState.SYNCED
            }
        }

    // Copies through JSON; transient fields are not serialized and are copied by hand
    fun copy(): Template {
        val jsonSerializedTemplate = Gson().toJson(this)
        val copy = Gson().fromJson(
            jsonSerializedTemplate, Template::class.java
        )
        // The concepts list is new, but its Concept objects, size and blankTemplate are shared
        // with the source.
        copy.concepts = concepts.toMutableList()
        copy.size = size
        copy.isBlank = isBlank
        copy.blankTemplate = blankTemplate
        copy.isCustom = isCustom
        copy.isUserTemplate = isUserTemplate
        copy.isFromBatchMode = isFromBatchMode
        copy.isFromPreview = isFromPreview
        copy.isFromScannedImage = isFromScannedImage
        copy.batchModeIndex = batchModeIndex

        return copy
    }

    /**
     * Derived by localState and not serialized, because it is a computed property.
     */
    enum class LocalState {
        CREATE, UPDATE, DELETE, UP_TO_DATE
    }

    /**
     * Derived by remoteState from localState and whether TemplateSyncManager has started.
     */
    enum class RemoteState {
        SYNCED, SYNCING, OFFLINE
    }

}

/*
 * Renders an edited template into an image file in the app cache, then shares it through a chooser
 * intent or copies it to the gallery, reporting each step as a State on the state LiveData.
 * createExportFile sets ExportInProgress before rendering on a single-thread dispatcher. While
 * that state holds, share and gallery requests are stored in pendingAction instead of running, and
 * they are replayed on the main thread once the file exists. Multi-file sharing, multi-file
 * gallery saves and share links are handed to job classes that get this view model and post to its
 * state. onCleared cancels the parent job and closes the dispatcher.
 */
package com.syrerex.features.template_edit.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.render.egl.OffscreenRenderer
import app.template.sync.TemplateSyncManager
import app.imageutil.saveToGallery
import app.storage.FileUtil
import com.syrerex.application.AppSession
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.ImageFormat
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

class ShareBottomSheetViewModel(private val templateSyncManager: TemplateSyncManager) : ViewModel(), CoroutineScope {

    // Parent job of every coroutine started by this view model
    private val job: CoroutineContext = Job()
    /**
     * The context holds only the Job, so a plain launch here runs on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * A single thread, so exports and multi-file jobs started on it run one at a time, in the
     * order they were launched.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { task ->
        Thread(task, "ExportThread")
    }.asCoroutineDispatcher()

    object Idle : State()
    object ExportInProgress : State()
    object ExportFailed : State()
    /**
     * file is null when no template was given or the write threw an IOException.
     */
    data class ExportFileCreated(val file: File?) : State()
    data class CreateShareIntentRequested(val pendingIntent: PendingIntent) : State()
    object PendingSaveToGallery : State()
    object ExportToGalleryFailed : State()
    data class ShareIntentCreated(val intent: Intent?) : State()
    data class ShareLinkCreated(val link: String) : State()
    /**
     * The single-file save uses the default of 0.
     */
    data class ExportToGallerySucceeded(val filesNotSaved: Int = 0) : State()

    private val _state = MutableLiveData<State>()
    // The jobs below post their results here.
    val state: MutableLiveData<State> = _state

    /**
     * A bare State() means nothing is queued. Only PendingSaveToGallery and
     * CreateShareIntentRequested are replayed, and it is reset after replay.
     */
    private var pendingAction: State = State()

    val sharedUris = arrayListOf<Uri>()
    /**
     * Set only once a share chooser has been built, so cleanData can mark that file.
     */
    private var exportFile: File? = null

    override fun onCleared() {
        job.cancel()
        dispatcher.close()
    }

    fun getTemplateSyncManager(): TemplateSyncManager {
        return templateSyncManager
    }

    fun cleanData(context: Context) {
        launch {
            // deleteOnExit only marks the file for deletion when the VM exits, not now.
            exportFile?.deleteOnExit()
            // Each file returned by FileUtil.copyUriToFile, when not null, is marked the same way.
            sharedUris.forEach { uri ->
                FileUtil.copyUriToFile(context, uri, null)?.deleteOnExit()
            }
        }
    }

    fun createExportFile(context: Context, template: Template?) {
        // Set synchronously on the calling thread, so a share or save call made right after sees
        // ExportInProgress and queues itself.
        _state.setValue(ExportInProgress)
        launch(dispatcher) {
            if (template == null) {
                // setValue must run on the main thread, so each result is posted from a Main
                // coroutine.
                launch(Dispatchers.Main) {
                    _state.setValue(ExportFileCreated(null))
                }
            } else {
                val offscreenRenderer = OffscreenRenderer(template.size.width, template.size.height)
                offscreenRenderer.setTemplate(template)
                val finalBitmap = offscreenRenderer.getBitmap()
                // The renderer is destroyed once the bitmap has been read.
                offscreenRenderer.destroy()

                val exportFormat = AppSession.getExportFormat()
                var file: File? = null
                try {
                    // The name resolves to the second, so two exports in the same second get the
                    // same name, and FileOutputStream overwrites the first.
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                    val imageFileName = "Pixelcraft-$timeStamp" + exportFormat.extension

                    val storageDir = File(context.cacheDir, "Pixelcraft")
                    if (!storageDir.exists()) storageDir.mkdirs()

                    file = File(storageDir, imageFileName)

                    val stream = FileOutputStream(file)

                    // Both formats use quality 100.
                    when (exportFormat) {
                        ImageFormat.JPG -> finalBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        ImageFormat.PNG -> finalBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }

                    stream.close()
                } catch (e: IOException) {
                    Logger.logException(e)
                    file = null
                }

                launch(Dispatchers.Main) {
                    _state.setValue(ExportFileCreated(file))
                    // Run the action the user asked for while the export was in progress
                    val action = pendingAction
                    // The state is no longer ExportInProgress here, so the replayed call runs at
                    // once instead of queuing again.
                    if (action is PendingSaveToGallery) {
                        // The queued request state is posted before the replayed call posts its
                        // own result.
                        _state.setValue(pendingAction)
                        pendingAction = State()
                        saveFileToGallery(context, file)
                    } else if (action is CreateShareIntentRequested) {
                        _state.setValue(pendingAction)
                        pendingAction = State()
                        createShareIntentForSingleFile(
                            context,
                            file,
                            action.pendingIntent
                        )
                    }
                }
            }
        }
    }

    fun createShareIntentForSingleFile(context: Context, file: File?, pendingIntent: PendingIntent) {
        // If the export is still running, the file argument is discarded and the file from the
        // export is used on replay.
        if (_state.value == ExportInProgress) {
            pendingAction = CreateShareIntentRequested(pendingIntent)
            return
        }
        launch {
            if (file == null) {
                launch(Dispatchers.Main) {
                    Logger.logError("exportFile is null")
                    _state.setValue(ExportFailed)
                }
            } else {
                // The authority must match a FileProvider declared with packageName plus
                // ".provider", or getUriForFile throws.
                val uriToImage = FileProvider.getUriForFile(
                    context, context.packageName + ".provider", file
                )

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage)
                shareIntent.type = "image/*"
                // Passing the IntentSender makes the chooser report the chosen target to
                // pendingIntent.
                val chooser = Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.edit_template_share_image_title),
                    pendingIntent.intentSender
                )
                exportFile = file
                launch(Dispatchers.Main) {
                    _state.setValue(ShareIntentCreated(chooser))
                }
            }
        }
    }

    fun saveFileToGallery(context: Context, file: File?) {
        if (_state.value == ExportInProgress) {
            pendingAction = PendingSaveToGallery
            return
        }
        launch {
            var saveResult = false
            if (file != null) {
                // A result that is not exactly true, null included, counts as failure.
                saveResult = saveToGallery(file, context, AppSession.getExportFormat()) == true
            }
            // The file is deleted whether or not the save succeeded.
            file?.delete()
            launch(Dispatchers.Main) {
                if (saveResult) {
                    _state.setValue(ExportToGallerySucceeded())
                } else {
                    _state.setValue(ExportToGalleryFailed)
                }
            }
        }
    }

    fun shareMultipleFiles(context: Context, uris: ArrayList<Uri>, pendingIntent: PendingIntent) {
        // The first this is the coroutine's scope, and the second is the view model the job posts
        // its state to.
        launch(dispatcher) { ShareMultipleFilesIntentJob(this, this@ShareBottomSheetViewModel, uris, context, pendingIntent).run() }
    }

    fun saveFilesToGallery(context: Context, uris: ArrayList<Uri>) {
        launch(dispatcher) { SaveFilesToGalleryJob(this, uris, context, this@ShareBottomSheetViewModel).run() }
    }

    fun createShareLink(template: Template, bitmap: Bitmap?, context: Context?) {
        // A null bitmap ends the coroutine without starting the job, so no state is posted.
        launch { ShareLinkJob(this, this@ShareBottomSheetViewModel, template, bitmap ?: return@launch, context).run() }
    }
}

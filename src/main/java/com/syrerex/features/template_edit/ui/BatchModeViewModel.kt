/*
 * Turns batch-picked images into templates, saves them and reports each outcome as a State on one
 * LiveData. upload loads a bitmap, gets a mask from the segmentation source, then has the local
 * source build a template, ending in TemplateCreated or TemplateUploadError. saveTemplate syncs a
 * template on a dedicated export thread and may then post TemplateSaved. The batch image list is
 * kept in preferences under "BatchModeImages", and onCleared cancels the job and shuts the export
 * dispatcher.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.imageutil.loadBitmapFromUri
import app.storage.FileUtil
import app.storage.PreferencesStore
import com.syrerex.application.state.State
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.log.Logger
import java.util.concurrent.Executors
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.SegmentationDataSource

class BatchModeViewModel(
    private val segmentationDataSource: SegmentationDataSource,
    private val localTemplateDataSource: LocalTemplateDataSource,
    private val conceptDataSource: ConceptDataSource,
    private val sharedPreferences: PreferencesStore
) : ViewModel(), CoroutineScope {

    /**
     * Expose the injected data sources to other code in this module without widening the
     * constructor properties.
     */
    internal val localTemplateSource get() = localTemplateDataSource
    internal val conceptSource get() = conceptDataSource

    private val job = Job()

    /**
     * The scope holds only the job and no dispatcher, so a launch in this scope would run on
     * Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    private val _state = MutableLiveData<State>()

    val state: MutableLiveData<State>
        get() = _state

    // Single thread on which templates are saved.
    private val exportScope = Executors.newSingleThreadExecutor { task ->
        Thread(task, "ExportThread")
    }.asCoroutineDispatcher()

    /**
     * Save the [Template].
     */
    fun saveTemplate(
        index: Int,
        template: Template,
        notifyUser: Boolean = true
    ) {
        // The single export thread runs saves one at a time in the order they are submitted; index
        // is only carried into TemplateSaved.
        GlobalScope.launch(exportScope) {
            // Suspends until the sync finishes, so the notification never precedes the save.
            localTemplateDataSource.syncTemplate(template).await()
            if(notifyUser) {
                withContext(Dispatchers.Main) {
                    _state.postValue(TemplateSaved(index, template))
                }
            }
        }
    }

    override fun onCleared() {
        job.cancel()
        // Closing the dispatcher shuts down its executor, which ends the export thread.
        exportScope.close()
    }

    fun clearBatchModeImages(context: Context, images: ArrayList<Uri>) {
        // The stored list is overwritten before the file deletions start.
        sharedPreferences.putString("BatchModeImages", "")

        GlobalScope.launch {
            images.forEach { imageUri ->
                val file = FileUtil.copyUriToFile(context, imageUri, null)
                if(file != null && file.exists()) {
                    file.delete()
                }
            }
        }
    }

    fun saveBatchModeImages(images: ArrayList<Uri>) {
        // For example, URIs "a" and "b" are stored as "a,b".
        val imagesString = images.joinToString(",") { it.toString() }
        sharedPreferences.putString("BatchModeImages", imagesString)
    }

    fun upload(context: Context, index: Int, imagePath: Uri) {
        // Set synchronously, so upload must be called on the main thread.
        _state.value = UploadingState
        GlobalScope.launch {
            try {
                // A null bitmap ends the upload without posting any state, leaving UploadingState
                // as the last value.
                val bitmap = loadBitmapFromUri(imagePath, context) ?: return@launch
                val mask = segmentationDataSource.upload(bitmap, "templatesView", LabeledMask.MaskType.FREE)
                val template = localTemplateDataSource.createTemplate(bitmap, mask, index).await()
                launch(Dispatchers.Main) {
                    _state.value = TemplateCreated(index, template)
                }
            } catch (e: Exception) {
                // The failing item's index goes into the error state so observers can match it to
                // the upload.
                launch(Dispatchers.Main) {
                    Logger.error(e)
                    _state.value = TemplateUploadError(index, e)
                }
            }
        }
    }

    object UploadingState : State()

    data class TemplateCreated(val index: Int, val template: Template) :
        State()

    data class TemplateUploadError(val index: Int, val error: Throwable) :
        State()

    data class TemplateLoadingError(val index: Int) :
            State()

    data class TemplateLoaded(val index: Int, val template: Template?): State()

    data class TemplateSaved(val index: Int, val template: Template): State()
}

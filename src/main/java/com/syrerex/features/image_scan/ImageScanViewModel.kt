/*
 * Uploads a bitmap through the segmentation source to get a mask, then optionally turns that mask
 * into a concept or a template, and reports the outcome as a State on LiveData. Each upload runs
 * as a child of one parent Job, which is also the scope's whole context, and the latest upload is
 * kept in uploadJob so it can be cancelled. Results and errors are set from launches on
 * Dispatchers.Main, because the work itself runs off the main thread.
 */
package com.syrerex.features.image_scan

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.imageutil.dpToPx
import com.syrerex.application.state.State
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.LabeledMask
import com.syrerex.models.LabeledMask.MaskType
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.SegmentationDataSource

class ImageScanViewModel(
    private val segmentationDataSource: SegmentationDataSource,
    private val localTemplateDataSource: LocalTemplateDataSource,
    private val conceptDataSource: ConceptDataSource
) :
    ViewModel(),
    CoroutineScope {

    private val job = Job()
    /**
     * Starts as an idle Job so cancelUpload is callable before any upload. Each upload method
     * overwrites it, so only the most recent upload can be cancelled here; earlier ones keep
     * running.
     */
    private var uploadJob: Job = Job()
    private val liveState = MutableLiveData<State>()

    /**
     * The context holds only a Job and no dispatcher, so launch falls back to Dispatchers.Default
     * for the upload work.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    override fun onCleared() {
        uploadJob.cancel()
        // Cancelling the parent also cancels every upload launched from this scope.
        job.cancel()
    }

    fun getState(): LiveData<State> = liveState

    fun cancelUpload() {
        uploadJob.cancel()
    }

    private fun postError(exception: Exception) {
        timber.log.Timber.e(exception)
        // Setting value directly needs the main thread, which is why every caller reaches this
        // through a Dispatchers.Main launch.
        liveState.value = ScanError(exception)
    }

    fun uploadAndCreateConcept(originalImage: Bitmap, maskType: MaskType?) {
        uploadJob = launch {
            try {
                // A null maskType falls back to MaskType.FREE. The same fallback is used by all
                // three upload methods.
                val mask = segmentationDataSource.upload(
                    originalImage,
                    "templatesView",
                    maskType ?: MaskType.FREE
                )

                // Preparation is awaited in full before the concept is created from the mask.
                conceptDataSource.prepareConceptAsync().await()
                val concept =
                    conceptDataSource.createConceptAsync(originalImage, mask).await()

                launch(Dispatchers.Main) {
                    liveState.value = ConceptCreated(concept)
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    postError(e)
                }
            }
        }
    }

    fun uploadAndCreateSegmentation(originalImage: Bitmap, maskType: MaskType?) {
        uploadJob = launch {
            try {
                val mask = segmentationDataSource.upload(
                    originalImage,
                    "templatesView",
                    maskType ?: MaskType.FREE
                )

                // Only the mask is reported here; nothing else is built from it.
                launch(Dispatchers.Main) {
                    liveState.value = SegmentationCreated(mask)
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    postError(e)
                }
            }
        }
    }

    fun uploadAndCreateTemplate(
        originalImage: Bitmap,
        shouldProcess: Boolean,
        maskType: MaskType?
    ) {
        uploadJob = launch {
            try {
                val mask = segmentationDataSource.upload(
                    originalImage,
                    "templatesView",
                    maskType ?: MaskType.FREE
                )

                val template =
                    localTemplateDataSource.processBitmapWithDefaults(
                        originalImage,
                        mask,
                        shouldProcess
                    ).await()
                    .also {
                        // Marks the template as coming from a scanned image before it is
                        // published.
                        it.isFromScannedImage = true
                    }

                // Preview uses the first concept that is not the background
                val concept = template.concepts.firstOrNull { concept ->
                    concept.label != ObjectCategory.BACKGROUND
                }

                // If every concept is background or the list is empty, concept is null and so is
                // the preview. TemplateCreated accepts that null.
                val previewBitmap = concept?.getDownscaledPreview(256f.dpToPx())
                launch(Dispatchers.Main) {
                    liveState.value = TemplateCreated(template, previewBitmap)
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    postError(e)
                }
            }
        }
    }

    data class TemplateCreated(val template: Template, val previewBitmap: Bitmap?) : State()
    data class ConceptCreated(val concept: Concept) : State()
    data class SegmentationCreated(val segmentation: LabeledMask) : State()
    /**
     * Wraps whatever exception any of the three flows threw.
     */
    data class ScanError(val exception: Exception) : State()
}

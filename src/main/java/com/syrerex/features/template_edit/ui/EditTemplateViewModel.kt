/*
 * Holds the editing state for one template: the template itself, the selected concept, a working
 * aspect ratio and the flags that decide when to save. Loading starts in checkTemplateData, which
 * stops pro templates for users without a subscription, then asks the local data source to update
 * or download the template, and on Main swaps it in and sets isLoaded. Edits call markDirty; the
 * auto-save loop writes dirty, loaded templates with a half-scale preview, and
 * saveTemplateBeforeLeaving deletes, saves or renames before asking for a sync. Background work
 * returns to Main before it sets uiState, except for download progress, which is posted.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.syrerex.application.state.PendingState
import com.syrerex.application.state.State
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.template_edit.data.app.model.Tool
import com.syrerex.features.template_edit.data.app.model.ToolGroup
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.WatermarkConcept
import com.syrerex.models.AspectRatio
import com.syrerex.models.FitMode
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.SegmentationDataSource
import app.template.sync.FontManager
import app.template.sync.TemplateSyncManager
import app.render.egl.OffscreenRenderer
import app.billing.SubscriptionManager
import app.storage.PreferencesStore
import app.storage.StorageLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import util.log.Logger
import kotlin.coroutines.CoroutineContext

/**
 * The data sources do the disk and network work, and the preferences store holds the review and
 * share counters that shouldRequestReview reads.
 */
class EditTemplateViewModel(
  private val templateSyncManager: TemplateSyncManager,
  private val localTemplateDataSource: LocalTemplateDataSource,
  private val remoteTemplateDataSource: RemoteTemplateDataSource,
  val conceptDataSource: ConceptDataSource,
  val segmentationDataSource: SegmentationDataSource,
  private val sharedPreferencesUtil: PreferencesStore,
  private val fontManager: FontManager
) : ViewModel(), CoroutineScope {

  /**
   * The context holds only a Job and no dispatcher, so launch calls on this scope run on
   * Dispatchers.Default, and they all end when onCleared cancels this Job.
   */
  override val coroutineContext: CoroutineContext = Job()

  /**
   * Set by checkTemplateData before loading finishes, replaced by loadTemplate, and null after
   * clearTemplate; most methods do nothing while it is null.
   */
  var template: Template? = null
  /**
   * The new id that the sync manager gave the template being edited; when set, leaving renames the
   * local template to it.
   */
  private var fileUrl: String? = null
  private var currentConcept: Concept? = null

  val uiState = MutableLiveData<State>()
  /**
   * A fresh Job at first, so cancel() has something to act on before any auto-save has been
   * scheduled.
   */
  private var autoSaveJob: Job = Job()
  private var autoSaveEnabled: Boolean = false
  /**
   * Cleared by each auto-save write, whereas isSaveRequested stays set after the first edit, so
   * leaving still saves even when auto-save already wrote the changes.
   */
  private var isDirty = false
  private var isLoaded = false
  private var isSaveRequested = false
  private var sharedTemplateJob: Job = Job()

  /**
   * Renders the current canvas at the given scale; auto-save and leaving both pass 0.5.
   */
  private var previewProvider: ((Float) -> Bitmap?)? = null
  /**
   * Working copy that syncAspectRatio fills from the template and applyCanvasSize writes back.
   */
  private var aspectRatio: AspectRatio = AspectRatio(1, 1)

  // Saves pending changes after the delay, then reschedules itself
  private fun restartAutoSave(delay: Long = 1000) {
    if (!autoSaveEnabled) return

    // Cancelling first keeps a single loop pending, because each run reschedules itself at the
    // end.
    autoSaveJob.cancel()
    autoSaveJob = launch {
      delay(delay)
      // Skipped while a load is in progress, since isLoaded is false from checkTemplateData until
      // loadTemplate runs.
      if (isDirty && isLoaded) {
        // Cleared before the write, so edits made during the await set it again and are saved on
        // the next round.
        isDirty = false
        template?.let {
          val timeStamp = System.currentTimeMillis()
          Logger.debug("📂 Saving user template")
          val bitmap = previewProvider?.invoke(0.5f)
          localTemplateDataSource.saveTemplateData(it, bitmap).await()
          Logger.debug("📂 Template saved in: ${System.currentTimeMillis() - timeStamp}ms")
        }
      }
      // With restartAutoSaveSoon the first write comes after 100 ms, and each later round waits
      // 5000 ms plus the default 1000 ms, about 6 seconds.
      delay(5000)
      restartAutoSave()
    }
  }

  /**
   * Renders a foreground-only and a background-only half-size bitmap off the main thread for the
   * resize screen, then hands both to the callback on Main.
   */
  fun getPreviewsForResize(callback: (foreground: Bitmap?, background: Bitmap?) -> Unit) {
    val t = template ?: return

    viewModelScope.launch(Dispatchers.Default) {
      // Half of the aspect ratio values, so for example a 1080x1920 ratio gives a 540x960
      // renderer.
      val renderer = OffscreenRenderer(t.aspectRatio.width / 2, t.aspectRatio.height / 2)
      val cloneTemplate = t.copy()

      // Backgrounds go into the second render and everything else except overlays into the first,
      // so overlays appear in neither preview.
      val backgrounds = cloneTemplate.concepts.filter { it.label == ObjectCategory.BACKGROUND }
      val concepts = cloneTemplate.concepts.filter { it.label != ObjectCategory.BACKGROUND && it.label != ObjectCategory.OVERLAY }
      cloneTemplate.concepts.clear()
      cloneTemplate.concepts.addAll(concepts)
      renderer.setTemplate(cloneTemplate)
      val foregroundPreview = renderer.getBitmap()

      cloneTemplate.concepts.clear()
      cloneTemplate.concepts.addAll(backgrounds)
      renderer.setTemplate(cloneTemplate)
      val backgroundPreview = renderer.getBitmap()
      renderer.destroy()

      launch(Dispatchers.Main) {
        callback(foregroundPreview, backgroundPreview)
      }
    }
  }

  /**
   * Returns the first concept whose coded concept is replaceable, in list order, or null.
   */
  fun findReplaceableConcept(): Concept? {
    return template?.concepts?.firstOrNull { it.codedConcept.isReplaceable }
  }

  // * Getters * //

  fun getPreviewProvider() = previewProvider

  fun getCurrentConcept() = currentConcept

  fun getUiStateLiveData(): LiveData<State> {
    return uiState
  }

  /**
   * Returns an empty list when nothing is selected; otherwise one group per category in first-seen
   * order, because groupBy keeps that order.
   */
  fun getConceptActions(): List<ToolGroup> {
    val concept = currentConcept
    if (concept == null) return ArrayList()

    return concept.visibleFilterItems
      .groupBy { it.category }
      .map { (category, items) ->
        ToolGroup(category.name,
          items.map { item -> Tool(item, item.iconRes) },
          category.icon,
          category.isSelectable)
      }
  }

  /**
   * Read together with ShareCount by shouldRequestReview.
   */
  fun incrementReviewRequested() {
    val requested = sharedPreferencesUtil.getInt("ReviewRequested", 0)
    sharedPreferencesUtil.putInt("ReviewRequested", requested + 1)
  }

  fun incrementShareCount() {
    val sharedCount = sharedPreferencesUtil.getInt("ShareCount", 0)
    sharedPreferencesUtil.putInt("ShareCount", sharedCount + 1)
  }

  /**
   * Saves the flag for restartAutoSave, which returns at once while it is false, and observes sync
   * events only while the owner's lifecycle is active.
   */
  fun observeDownloads(owner: LifecycleOwner, autoSaveEnabled: Boolean) {
    this.autoSaveEnabled = autoSaveEnabled

    TemplateSyncManager.SyncEvents.templateEvents.observe(owner, Observer { onDownloadEvent(it) })
  }

  /**
   * Only TemplateCreated is handled, and only when its old id matches the template being edited.
   */
  private fun onDownloadEvent(event: State) {
    when (event) {
      is TemplateSyncManager.TemplateCreated -> {
        if (template?.id == event.oldId) {
          fileUrl = event.newId
        }
      }
    }
  }

  /**
   * Sets PendingState at once, then fetches the shared template and blocks on Glide's get(), which
   * is why this runs on Default and not Main.
   */
  fun loadSharedTemplate(context: Context, templateId: String) {
    uiState.setValue(PendingState)

    launch(Dispatchers.Default) {
      try {
        val sharedTemplate = remoteTemplateDataSource.getSharedTemplateAsync(templateId).await()
        val imageRef = StorageLocation.USER.reference.child(sharedTemplate.imagePath)
        val bitmap = Glide.with(context)
          .asBitmap()
          .load(imageRef)
          .submit()
          .get()

        launch(Dispatchers.Main) {
          onSharedTemplateReady(sharedTemplate, bitmap)
        }
      } catch (e: Exception) {
        launch(Dispatchers.Main) {
          Logger.error(e)
          // Wraps only the message, so the cause's type and stack trace are not passed on in the
          // state.
          uiState.value = TemplateError(java.lang.Exception(e.message))
        }
      }
    }
  }

  private fun onSharedTemplateReady(sharedTemplate: Template, bitmap: Bitmap?) {
    uiState.value = SharedTemplateDownloaded(sharedTemplate, bitmap)
  }

  fun cancelAutoSave() {
    autoSaveJob.cancel()
  }

  fun clearTemplate() {
    template = null
    currentConcept = null
  }

  /**
   * Drops the selection if it is the watermark, removes every WatermarkConcept, returns the UI to
   * idle and marks the template as edited.
   */
  fun discardWatermarkChanges() {
    if (currentConcept?.label == ObjectCategory.WATERMARK) {
      setActiveConcept(null)
    }

    template?.concepts?.removeAll { it is WatermarkConcept }

    uiState.value = IdleState

    markDirty()
  }

  // * Setters * //

  fun updateConcepts(concepts: List<Concept>) {
    // Any existing watermark is re-added at index 0, the top, where the watermark is added.
    val clonedConcepts = ArrayList(concepts)
    // The first watermark is captured before the list is cleared and then put back at index 0,
    // ahead of the incoming concepts.
    val watermarkConcept = template?.concepts?.find { it.label == ObjectCategory.WATERMARK }
    template?.concepts?.clear()
    template?.concepts?.addAll(clonedConcepts)
    if (watermarkConcept != null) {
      template?.concepts?.add(0, watermarkConcept)
    }
    uiState.value = ConceptsUpdatedState
  }

  /**
   * Writes the working ratio to both aspectRatio and size; unlike resizeCanvas it leaves every
   * concept transform as it is.
   */
  fun applyCanvasSize() {
    template?.let {
      it.aspectRatio = AspectRatio(aspectRatio.width, aspectRatio.height)
      it.size = Size(aspectRatio.width, aspectRatio.height)
    }
  }

  /**
   * Changes only the aspect ratio; size stays as it was.
   */
  fun applyAspectRatio(width: Int, height: Int) {
    template?.aspectRatio = AspectRatio(width, height)
  }

  fun restartAutoSaveSoon() {
    autoSaveJob.cancel()
    restartAutoSave(100)
  }

  /**
   * Outcomes: not loaded gives false at once on the caller's thread; a non-user template with no
   * edits has its local copy deleted and gives false; otherwise edits are saved and a new id
   * renames the template. Either of those asks for a sync and gives true on Main.
   */
  fun saveTemplateBeforeLeaving(templateSaved: (Boolean) -> Unit) {
    // cancel auto save job
    autoSaveJob.cancel()

    if (isLoaded == false) {
      templateSaved(false)
      return
    }

    launch {
      template?.let { template ->
        var saved = false

        // Only user templates or edited ones are kept; an unedited template that was not the
        // user's is removed from local storage.
        if (!(template.isUserTemplate || isSaveRequested)) {
          localTemplateDataSource.deleteTemplate(template).await()
          launch(Dispatchers.Main) {
            templateSaved(false)
          }
          return@launch
        }

        if (isSaveRequested) {
          val previewBitmap = previewProvider?.invoke(0.5F)

          localTemplateDataSource.saveTemplateData(template, previewBitmap).await()
          saved = true
        }

        // The template received a new id from the sync manager
        fileUrl?.let { url ->
          localTemplateDataSource.renameTemplate(template, url).await()
          saved = true
        }

        if (saved) {
          // Left, the template is no longer the one being edited, so the sync may move its folder to the backend's id.
          TemplateSyncManager.setActiveTemplate("")
          templateSyncManager.sync()
        }

        launch(Dispatchers.Main) {
          templateSaved(saved)
        }
      } ?: launch(Dispatchers.Main) {
        templateSaved(false)
      }
    }
  }

  fun setPreviewProvider(callback: (((Float) -> Bitmap?))?) {
    previewProvider = callback
  }

  /**
   * True once the user has shared more than once and no review was requested; for example
   * ShareCount 2 and ReviewRequested 0 give true, and ShareCount 1 gives false.
   */
  fun shouldRequestReview(): Boolean {
    val reviewRequested = sharedPreferencesUtil.getInt(
      "ReviewRequested", 0
    )
    val shareCount = sharedPreferencesUtil.getInt(
      "ShareCount", 0
    )
    return shareCount > 1 && reviewRequested == 0
  }

  fun syncAspectRatio() {
    template?.let { aspectRatio = AspectRatio(it.aspectRatio.width, it.aspectRatio.height) }
  }

  /**
   * Every edit path ends here, so both the auto-save loop and leaving see the change.
   */
  fun markDirty() {
    isDirty = true
    isSaveRequested = true
  }

  fun checkTemplateData(newTemplate: Template, isUserTemplate: Boolean = false) {
    // Cleared first so neither auto-save nor leaving writes the new template until loadTemplate
    // marks it loaded.
    isLoaded = false

    template = newTemplate
    uiState.value = LoadingState
    // Cancels any earlier load, so a slow earlier load cannot overwrite this one.
    sharedTemplateJob.cancel()

    // The pro gate leaves isLoaded false, so leaving afterwards only reports false.
    if (!newTemplate.isUserTemplate && newTemplate.isPro && !SubscriptionManager.isProActive) {
      uiState.value = ProRequiredState
      return
    }

    // GlobalScope keeps this load out of the model's Job; onCleared stops it through
    // sharedTemplateJob instead.
    sharedTemplateJob = GlobalScope.launch {
      try {
        val loadedTemplate =
          localTemplateDataSource.updateTemplate(newTemplate, isUserTemplate, onDownloadProgressChange = {
            // Progress comes on the download thread, where setValue throws.
            uiState.postValue(TemplateDownloadData(it))
          }).await()

        launch(Dispatchers.Main) {
          loadTemplate(loadedTemplate)
        }
      } catch (e: Exception) {
        launch(Dispatchers.Main) {
          Logger.error(e)
          uiState.value = TemplateError(e)
        }
      }
    }
  }

  private fun loadTemplate(loadedTemplate: Template) {
    // Runs on Main, so isLoaded is set together with the template swap.
    isLoaded = true
    template = loadedTemplate
    uiState.value = TemplateReady(loadedTemplate)
  }

  fun updateConceptSource(
    concept: Concept,
    source: Bitmap,
    mask: Bitmap,
    notifyChange: Boolean = true,
    computeTransform: Boolean = true,
    onUpdated: ((Concept) -> Unit)? = null
  ) {
    // The concept is updated off the main thread, and the callbacks run on Main after it.
    launch(Dispatchers.Default) {
      conceptDataSource.updateConcept(concept, source, mask, computeTransform)
      launch(Dispatchers.Main) {
        // With notifyChange false, the UI is not told and the template is not marked as edited;
        // only onUpdated runs.
        if (notifyChange) onConceptUpdated()
        onUpdated?.invoke(concept)
      }
    }
  }

  private fun onConceptUpdated() {
    uiState.value = IdleState
    markDirty()
  }

  /**
   * Every selection change, including to null, emits ConceptChangedState.
   */
  fun setActiveConcept(concept: Concept?) {
    currentConcept = concept
    uiState.value = ConceptChangedState
  }

  // The names the editor's handlers call these by.
  fun setCurrentConcept(concept: Concept?) = setActiveConcept(concept)

  fun setConcepts(concepts: List<Concept>) = updateConcepts(concepts)

  fun commitChanges() = markDirty()

  fun setTemplateSize(width: Int, height: Int) = applyAspectRatio(width, height)

  fun setCustomSize(width: Int, height: Int, fitMode: FitMode) = resizeCanvas(width, height, fitMode)

  fun getFontManager() = fontManager

  /** A layer added or removed: an edit, shown again by the editor. */
  fun postReset() {
    markDirty()
    uiState.value = ResetState
  }

  /**
   * Runs AddConceptContinuation on Default, passing this model and the launched coroutine's scope.
   */
  fun addConcept(concept: Concept, source: Bitmap, mask: Bitmap, fit: Boolean = true, setCurrent: Boolean = true, onComplete: ((Concept) -> Unit)? = null) {
    launch(Dispatchers.Default) { AddConceptContinuation(this@EditTemplateViewModel, concept, source, mask, fit, setCurrent, onComplete).run(this) }
  }

  /** A copy: the source (or the cut-out without keepBackground), masked by the cut-out's alpha (or all shown without keepMask). */
  fun applyMaskedConcept(concept: Concept, source: Bitmap, cutOut: Bitmap, keepBackground: Boolean, keepMask: Boolean) {
    // The mask is the same size as the cut-out; with keepMask it is white carrying the cut-out's
    // alpha, drawn through extractAlpha with a white paint, otherwise it is solid white.
    val mask = Bitmap.createBitmap(cutOut.width, cutOut.height, Bitmap.Config.ARGB_8888)
    if (keepMask) Canvas(mask).drawBitmap(cutOut.extractAlpha(), 0f, 0f, Paint().apply { color = Color.WHITE }) else mask.eraseColor(Color.WHITE)
    // fit = false, so the new concept keeps its place rather than being fitted.
    addConcept(concept, if (keepBackground) source else cutOut, mask, fit = false)
  }

  // * Callbacks * //

  override fun onCleared() {
    // Both jobs are cancelled by hand: sharedTemplateJob lives in GlobalScope, and autoSaveJob is
    // replaced each round.
    autoSaveJob.cancel()
    sharedTemplateJob.cancel()
    coroutineContext.cancel()

    // Clears the active template so the sync no longer treats it as being edited.
    TemplateSyncManager.setActiveTemplate("")
  }

  /**
   * Scales every non-background, non-watermark concept so the old canvas fits inside (FIT) or
   * covers (FILL) the new one, then centres it on the other axis. For example, going from
   * 1000x1000 to 2000x1000, FIT gives scale 1 and shifts x by (2000 - 1000) / 2 = 500, while
   * FILL gives scale 2 and shifts y by (1000 - 2000) / 2 = -500.
   */
  fun resizeCanvas(width: Int, height: Int, fitMode: FitMode) {
    template?.let { t ->
      val size = Size(width, height)

      // Sizes become floats so the ratios and scale keep fractions; for example, 1000x1000 to
      // 1000x2000 gives old ratio 1 and new ratio 0.5, so FIT scales by 1000/1000 = 1 and shifts y
      // by 500, and FILL scales by 2 and shifts x by -500.
      val oldWidth = t.size.width.toFloat()
      val oldHeight = t.size.height.toFloat()
      val oldRatio = oldWidth / oldHeight
      val newWidth = width.toFloat()
      val newHeight = height.toFloat()
      val newRatio = newWidth / newHeight

      val scaleFactor = when (fitMode) {
        FitMode.FIT ->
          if (oldRatio < newRatio) {
            newHeight / oldHeight
          } else {
            newWidth / oldWidth
          }
        FitMode.FILL ->
          if (oldRatio < newRatio) {
            newWidth / oldWidth
          } else {
            newHeight / oldHeight
          }
      }

      val concepts = t.concepts

      for (concept in concepts) {
        if (concept.label == ObjectCategory.BACKGROUND) {
          // Backgrounds are laid out again for the new size with force, and watermarks are told
          // the new size, so neither gets the scale and shift below.
          concept.computeTransform(size, force = true)
        } else if (concept.label == ObjectCategory.WATERMARK) {
          concept.onTemplateSizeChanged(size)
        } else {
          val transform = concept.transform
          // Scaling comes before translating, so the shift is measured in new-canvas pixels and is
          // not itself scaled.
          transform.postScale(scaleFactor, scaleFactor)

          var newTranslateX = 0F
          var newTranslateY = 0F

          // Only one axis is shifted: the axis with spare room in FIT, or the overflowing axis in
          // FILL, which gives a negative shift.
          if (oldRatio < newRatio) {
            when (fitMode) {
              FitMode.FIT -> {
                newTranslateX = (newWidth - oldWidth * scaleFactor) / 2
              }
              FitMode.FILL -> {
                newTranslateY = (newHeight - oldHeight * scaleFactor) / 2
              }
            }

          } else {
            when (fitMode) {
              FitMode.FIT -> {
                newTranslateY = (newHeight - oldHeight * scaleFactor) / 2
              }
              FitMode.FILL -> {
                newTranslateX = (newWidth - oldWidth * scaleFactor) / 2
              }
            }
          }

          transform.postTranslate(newTranslateX, newTranslateY)
        }

      }

      t.size = size
      t.aspectRatio = AspectRatio(width, height)

      // Marked as an edit so the next auto-save or leaving writes the new size.
      markDirty()
    }
  }

  /**
   * States emitted through uiState; the data classes carry download progress, the loaded or shared
   * template with its preview, or the error.
   */
  object LoadingState : State()
  object ProRequiredState : State()
  object SavedState : State()
  object IdleState : State()
  object ConceptChangedState : State()
  object ConceptsUpdatedState : State()
  object ResetState : State()
  data class TemplateDownloadData(val progress: Float) : State()
  data class TemplateReady(val template: Template) : State()
  data class TemplateError(val exception: Exception) : State()
  data class SharedTemplateDownloaded(
    val template: Template,
    val templatePreview: Bitmap?
  ) : State()
}

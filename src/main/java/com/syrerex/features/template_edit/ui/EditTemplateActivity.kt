/*
 * Hosts the template editor: a Stage that draws and edits the template, a layers bottom sheet,
 * picker sheets and floating buttons, all driven by the UI states of EditTemplateViewModel.
 * onCreate takes the template handed over in the companion's static field, or a share link, and
 * asks the view model to check it; the answer comes back to onStateChanged as UI states.
 * TemplateReady runs EditTemplateSetTemplate off the main thread. An IdleState received while
 * loadState is LOADING_TEMPLATE gives the template to the stage, with TemplateLoadedCallback
 * following its progress; that callback finally calls setupEditor and switches to
 * EDITING_TEMPLATE, after which IdleState counts as a concept update. The ActionHandler overrides
 * answer the tools, mostly by changing a concept and calling handleConceptUpdated, or by
 * delegating to the view model.
 */
package com.syrerex.features.template_edit.ui

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.MotionEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import com.syrerex.application.state.State
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.ui.view.EditTemplateBottomSheet
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.shared.ui.BoundingBoxView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import picker.gallery.items.ImageSource
import android.graphics.Bitmap
import app.billing.SubscriptionManager
import app.render.egl.OffscreenRenderer
import com.syrerex.features.template_edit.ui.view.EditMaskBottomSheet
import com.syrerex.features.template_edit.ui.view.EditMaskInteractiveBottomSheet
import com.syrerex.features.template_edit.ui.view.EditTemplateSizeBottomSheet
import com.syrerex.models.FitMode
import android.graphics.Color
import com.syrerex.features.picker_font.ui.view.FontPickerBottomSheet
import com.syrerex.features.template_edit.data.concept.OverlayConcept
import com.syrerex.shared.ui.ImagePickerBottomSheet
import app.template.sync.FontManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.image_scan.ImageScanActivity
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.LabeledMask
import com.syrerex.shared.ui.Stage
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Lazy initializer for fontManager: resolves FontManager from the Koin container reachable through
 * the given callbacks, with no qualifier or parameters, at first access rather than at
 * construction.
 */
internal class ServiceLocatorLazy (private val callbacks: ComponentCallbacks) :
    Function0<FontManager> {
    override fun invoke(): FontManager {
        return callbacks.getKoin().get(FontManager::class, null, null)
    }
}

/**
 * Lazy initializer for viewModel: obtains EditTemplateViewModel through Koin for the owner's
 * ViewModelStore, so repeated lookups for the same owner share its stored instance.
 */
internal class ViewModelLazy (private val owner: androidx.lifecycle.ViewModelStoreOwner) :
    Function0<EditTemplateViewModel> {
    override fun invoke(): EditTemplateViewModel {
        return owner.getViewModel(null, null, EditTemplateViewModel::class, null)
    }
}

/**
 * Wraps an optional callback as a Function0; invoking it with a null action does nothing.
 */
internal class NullableActionRunner(private val action: (() -> Unit)?) :
    Function0<Unit> {
    override fun invoke() {
        action?.invoke()
    }
}

/**
 * Forwards a concept and its flag to the stage, looking the stage up by id on each call; the
 * updateConcept override routes through it.
 */
internal class ConceptUpdateHandler(private val activity: EditTemplateActivity) :
    (Concept, Boolean) -> Unit {
    override fun invoke(concept: Concept, value: Boolean) {
        activity.findViewById<Stage>(R.id.edit_template_stage).updateConcept(concept, value)
    }
}

internal class FontSelectionCallback(private val concept: Concept, private val activity: EditTemplateActivity) : (PhotoRoomFont) -> Unit {
    // Only text concepts accept a font; the render is refreshed once the font is applied
    override fun invoke(font: PhotoRoomFont) {
        (concept as? TextConcept)?.apply {
            applyFont(font)
            // refreshActivity runs handleConceptUpdated, so the stage and the layer controls show
            // the new font once the render is done.
            updateRender { activity.refreshActivity() }
        }
    }

}


/**
 * Opens the scan screen with a source image and a mask, passing maskType on; the intent carries a
 * callback that, given the scan's LabeledMask, replaces conceptToDelete through applySegmentation
 * with inputBitmap as the new source.
 */
internal fun EditTemplateActivity.showImageScan(
    inputBitmap: Bitmap,
    inputMask: Bitmap,
    maskType: LabeledMask.MaskType,
    conceptToDelete: Concept) {
    ImageScanActivity
        .createSegmentationIntent(
            this,
            inputBitmap,
            inputMask,
            { applySegmentation(conceptToDelete, inputBitmap, it) },
            maskType
        )
        .also { startActivity(it) }
}

/**
 * Shows the text dialog on the activity's fragment manager; no tag is passed from here.
 */
internal fun EditTemplateActivity.showEditFragment(bottomSheetFragment: AddTextConceptFragment) {
    bottomSheetFragment.show(supportFragmentManager)
}

/**
 * The fixed tag names the share sheet in the fragment manager.
 */
internal fun EditTemplateActivity.showShareBottomSheet(bottomSheetFragment: ShareBottomSheetFragment) {
    bottomSheetFragment.show(supportFragmentManager, "share_bottom_sheet_fragment")
}

/**
 * The template editor: the stage, the layers sheet and the FABs. The handler classes of this
 * package do the work; this activity wires them and answers the tools (ActionHandler).
 */
open class EditTemplateActivity : AppCompatActivity(), ActionHandler {

    /**
     * LOADING_TEMPLATE lasts until TemplateLoadedCallback sees full progress; in that state
     * IdleState means the template is ready to be shown, in EDITING_TEMPLATE it means a concept
     * changed.
     */
    enum class LoadState { LOADING_TEMPLATE, EDITING_TEMPLATE }

    /**
     * Created on first access through ViewModelLazy; onCreate first touches it right after
     * setContentView, to observe the UI state.
     */
    val viewModel: EditTemplateViewModel by lazy(ViewModelLazy(this))
    private val fontManager: FontManager by lazy(ServiceLocatorLazy(this))
    /**
     * Behavior of the layers sheet, assigned in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bottomSheet: BottomSheetBehavior<EditTemplateBottomSheet>
    /**
     * Looked up on each access rather than cached, so it is usable only once setContentView has
     * run.
     */
    val stageView: Stage get() = findViewById(R.id.edit_template_stage)
    /**
     * The stage's canvas size; onReset and updateBoundingBox compute against it.
     */
    override val canvasSize: Size get() = stageView.canvasSize
    private var loadState = LoadState.LOADING_TEMPLATE

    fun viewModelOf() = viewModel

    /**
     * Same view model as viewModelOf; the JvmName avoids a clash with the JVM getter of the
     * viewModel property, which has the same signature.
     */
    @JvmName("viewModelFor")
    fun getViewModel() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_template_activity)
        // The layers sheet's behavior is kept for later; the two picker sheets below start hidden,
        // are opened by setting their behavior to expanded, and report state changes to their
        // callbacks.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.edit_template_bottom_sheet))
        for ((id, callback) in listOf(R.id.edit_template_image_picker_bottom_sheet to ImagePickerSheetCallback(this), R.id.edit_template_font_picker_bottom_sheet to FontPickerSheetCallback(this))) {
            BottomSheetBehavior.from(findViewById<View>(id)).apply { state = BottomSheetBehavior.STATE_HIDDEN; addBottomSheetCallback(callback) }
        }
        // Observed with this activity as lifecycle owner, so states arrive only while it is at
        // least started, and observation ends when it is destroyed.
        viewModel.getUiStateLiveData().observe(this, { onStateChanged(it) })
        // Back presses, by button or gesture, go through onBackAction, which saves before the
        // activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBackAction()
        })
        // Batch mode is this editor with the batch cells (BatchModeActivity); it may start without a template.
        if (this !is BatchModeActivity && intent.hasExtra("INTENT_BATCH_MODE_IMAGES")) return run { startActivity(Intent(intent).setClass(this, BatchModeActivity::class.java)); finish() }
        // A share link (https://share.example/<id>) opens the shared template.
        intent.data?.lastPathSegment?.let { return viewModel.loadSharedTemplate(this, it) }
        // The template arrives through the static currentTemplate set by createIntent; without one
        // the plain editor closes, while BatchModeActivity stays open.
        val template = currentTemplate ?: return run { if (this !is BatchModeActivity) finish() }
        // Cleared once taken, so a later editor that starts without a template does not pick up
        // this one.
        currentTemplate = null
        // The result of the check comes back as UI states to onStateChanged; states not handled
        // there are ignored.
        viewModel.checkTemplateData(template, template.isUserTemplate)
    }

    private fun onStateChanged(state: State) {
        when (state) {
            is EditTemplateViewModel.TemplateReady ->
                GlobalScope.launch(Dispatchers.Default) { EditTemplateSetTemplate(state.template, viewModel).run(this) }
            // IdleState has two meanings, chosen by loadState: while loading, the template is
            // sized, set and drawn on the stage, with TemplateLoadedCallback as progress listener;
            // once editing, it is a concept update.
            EditTemplateViewModel.IdleState -> if (loadState == LoadState.LOADING_TEMPLATE) {
                // Without a template in the view model, nothing is done.
                val template = viewModel.template ?: return
                stageView.editorView.setProgressListener(TemplateLoadedCallback(this))
                stageView.setCanvasSize(template.size)
                stageView.editorView.setTemplate(template)
                stageView.editorView.requestRedraw()
            } else handleConceptUpdated()
            EditTemplateViewModel.ResetState -> {
                // The stage and the sheet again, with the layer the view model holds (a new one is selected).
                selectConcept(viewModel.getCurrentConcept())
                findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet).setConcepts(getTemplate()?.concepts ?: emptyList())
                stageView.refresh()
            }
            // A new order of the layers (arranged, or dragged in the list), shown by the layer list.
            EditTemplateViewModel.ConceptsUpdatedState -> findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet).setConcepts(getTemplate()?.concepts ?: emptyList())
            is EditTemplateViewModel.SharedTemplateDownloaded -> viewModel.checkTemplateData(state.template, true)
            // Request code 102 comes back to onActivityResult: a template still loading is
            // reloaded if a subscription is now active, otherwise the editor closes.
            EditTemplateViewModel.ProRequiredState -> startActivityForResult(UpSellActivity.createIntent(this), 102)
            is EditTemplateViewModel.TemplateError -> finish()
            else -> Unit
        }
    }

    /**
     * Scales the stage evenly on both axes; TemplateLoadedCallback grows it from 0.5 to 1 as
     * loading progresses.
     */
    fun setStageScale(scale: Float) {
        stageView.scaleX = scale
        stageView.scaleY = scale
    }

    /**
     * Set to EDITING_TEMPLATE by TemplateLoadedCallback, and back to LOADING_TEMPLATE by
     * reloadTemplate.
     */
    fun setLoadState(state: LoadState) {
        loadState = state
    }

    /**
     * True only after loading has finished; onActivityResult and the resize button's visibility
     * depend on it.
     */
    fun isTemplateEditable() = loadState == LoadState.EDITING_TEMPLATE

    fun getTemplate() = viewModel.template

    /** Called once the stage has drawn the template: the layers sheet and its handlers. */
    fun setupEditor() {
        findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet).apply {
            onConceptPicked = { selectConcept(it) }
            onConceptsChanged = ConceptsUpdateHandler(this@EditTemplateActivity)
            onToolGroupPicked = ToolGroupHandler(this@EditTemplateActivity)
            onToolPicked = ToolHandler(this@EditTemplateActivity)
            onLockedTool = UpSellLauncher(this@EditTemplateActivity)
            setConcepts(getTemplate()?.concepts ?: emptyList())
        }
        // Previews for the view model come from the stage, rendered at a factor of its canvas
        // size.
        viewModel.setPreviewProvider(ScaledBitmapProvider(this))
        viewModel.observeDownloads(this, true)
        viewModel.restartAutoSaveSoon()
    }

    /**
     * Order matters: the view model's current concept is set first, because refreshConceptControls
     * and updateBoundingBox read it back from there; null clears the selection and hides the box.
     */
    fun selectConcept(concept: Concept?) {
        viewModel.setCurrentConcept(concept)
        stageView.setConcept(concept)
        refreshConceptControls()
        updateBoundingBox()
    }

    /**
     * The font tool of a text concept (or a double tap on it): the font picker on the concept's
     * font, whose pick is applied to the concept. A drag that moves a shadow reports its concept
     * too, and opens nothing.
     */
    override fun onConceptSelected(concept: Concept) {
        if (concept !is TextConcept || stageView.mode == Stage.Mode.EDIT_POSITION) return
        val picker = findViewById<FontPickerBottomSheet>(R.id.edit_template_font_picker_bottom_sheet)
        picker.setFontManager(fontManager)
        picker.bindEditItem(concept)
        // A pick is applied through FontSelectionCallback and hides the sheet; closing hides it
        // without a change.
        picker.onFontSelected = { FontSelectionCallback(concept, this).invoke(it); BottomSheetBehavior.from(picker).state = BottomSheetBehavior.STATE_HIDDEN }
        picker.onClose = { BottomSheetBehavior.from(picker).state = BottomSheetBehavior.STATE_HIDDEN }
        BottomSheetBehavior.from(picker).state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun addTextConcept(text: String) = ConceptTextLambda(this).invoke(text)

    /** A picked image becomes a new layer: cut out by the segmentation service unless it came with its mask. */
    fun saveBitmap(bitmap: Bitmap, info: RemoteImageHolder) {
        // With a model already attached the image is saved as is; otherwise the bitmap is uploaded
        // with the free mask type and the answer is wrapped in a new RemoteImageHolder.
        if (info.model != null) return SaveBitmapLambda(this).invoke(bitmap, info)
        viewModel.launch(Dispatchers.IO) {
            val mask = viewModel.segmentationDataSource.upload(bitmap, "editor", LabeledMask.MaskType.FREE)
            // Switches back to the main dispatcher before handing the result to the activity.
            launch(Dispatchers.Main) { SaveBitmapLambda(this@EditTemplateActivity).invoke(bitmap, RemoteImageHolder(mask)) }
        }
    }

    /** An overlay is added whole, with the blend mode it came with. */
    fun handleImagePicked(bitmap: Bitmap, info: RemoteImageHolder) {
        val overlay = OverlayConcept()
        // A blend mode from the model becomes the overlay's filter name; without one the overlay
        // keeps its default.
        info.model?.blendMode?.let { overlay.filterName = it }
        // The mask is a white ARGB_8888 bitmap the size of the picture, for example 800×600 for an
        // 800×600 pick, so the whole picture is kept.
        viewModel.addConcept(overlay, bitmap, Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
    }

    fun updateCanvasSize(size: Size, animate: Boolean) {
        stageView.setCanvasSize(size)
        stageView.refresh()
    }

    /**
     * Going back to LOADING_TEMPLATE makes the next IdleState set the template on the stage again
     * instead of treating it as a concept update.
     */
    fun reloadTemplate() {
        val template = getTemplate() ?: return
        loadState = LoadState.LOADING_TEMPLATE
        viewModel.checkTemplateData(template, template.isUserTemplate)
    }

    fun resetTemplate() = viewModel.postReset()

    fun shareTemplate(fragment: ShareBottomSheetFragment) {
        fragment.template = getTemplate()
        // 0, 0 renders the preview at the template's own size; it is null when there is no
        // template.
        fragment.previewBitmap = renderStageBitmap(0, 0)
        // Each finished share is counted in onShareCompleted, which may ask for a review.
        fragment.countListener = { onShareCompleted() }
        showShareBottomSheet(fragment)
    }

    /** A finished share counts; from the second one on, Play's in-app review is asked for until one has run. */
    private fun onShareCompleted() {
        viewModel.incrementShareCount()
        if (!viewModel.shouldRequestReview()) return
        val reviewManager = ReviewManagerFactory.create(this)
        // ReviewFlowListener gets the manager and the activity along with the request's result.
        reviewManager.requestReviewFlow().addOnCompleteListener(ReviewFlowListener(reviewManager, this))
    }

    /** The scan's cut-out replaces conceptToDelete: a new concept from the same source, in its box. */
    fun applySegmentation(conceptToDelete: Concept, source: Bitmap, mask: LabeledMask) {
        // Only the mask bitmap of the LabeledMask is passed on; its label and blend mode are not
        // used here.
        viewModel.updateConceptSource(conceptToDelete, source, mask.mask)
    }

    /**
     * A deselection changes nothing here; only a selection redraws the box.
     */
    fun setConceptSelected(isSelected: Boolean) {
        if (isSelected) updateBoundingBox()
    }

    /**
     * The layer sheet shows the current concept with the actions the view model offers for it.
     */
    fun refreshConceptControls() {
        findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet)
            .bindConcept(viewModel.getCurrentConcept(), viewModel.getConceptActions())
    }

    /**
     * Makes the stage visible and redraws the box for the current concept.
     */
    fun showEditorStage() {
        stageView.visibility = View.VISIBLE
        updateBoundingBox()
    }

    /**
     * Only asks the guidelines view to redraw; the stage itself is left as it is.
     */
    fun dismissStage() {
        findViewById<View>(R.id.edit_template_guidelines).invalidate()
    }

    /**
     * Maps the four corners of the concept's source image through its transform into canvas
     * coordinates and hands them, top-left, top-right, bottom-right, bottom-left, to the box with
     * the canvas size; a 100×50 source scaled by 2 and moved by (10, 20) gives (10,20), (210,20),
     * (210,120), (10,120).
     */
    fun updateBoundingBox() {
        val concept = viewModel.getCurrentConcept()
        val box = findViewById<BoundingBoxView>(R.id.edit_template_bounding_box)
        // The box is hidden with no selection, before the early return below.
        box.visibility = if (concept == null) View.GONE else View.VISIBLE
        concept ?: return
        val corners = floatArrayOf(0f, 0f, concept.sourceSize.width.toFloat(), 0f,
            concept.sourceSize.width.toFloat(), concept.sourceSize.height.toFloat(), 0f, concept.sourceSize.height.toFloat())
        concept.transform.mapPoints(corners)
        // Pairs the mapped array back into points: point i takes x from index 2i and y from index
        // 2i+1.
        box.setPoints(List(4) { PointF(corners[2 * it], corners[2 * it + 1]) }, canvasSize)
    }

    fun refresh() = stageView.refresh()

    /**
     * Same as a concept update: stage refreshed and shown, box redrawn, controls rebound unless
     * the concept is the background.
     */
    fun refreshActivity() = handleConceptUpdated()

    /**
     * Only true commits; false leaves pending changes as they are.
     */
    fun markDirty(dirty: Boolean) {
        if (dirty) viewModel.commitChanges()
    }

    fun onBackAction() {
        // The template is saved first; FinishActivityLambda is handed to the save to run
        // afterwards.
        viewModel.saveTemplateBeforeLeaving(FinishActivityLambda(this))
    }

    fun onBackClicked(view: View?) {
        // A tap on the motion layout acts as a tap on the black overlay, whose listener,
        // FabMenuClickListener, is set once loading is done.
        findViewById<View>(R.id.edit_template_black_overlay).performClick()
    }

    fun onCancelClicked(view: View?) = onBackAction()

    fun onShareClicked(view: View?) = shareTemplate(ShareBottomSheetFragment())

    /** The size sheet over still previews of the template; Done resizes it for a pro user. */
    fun onResizeClicked(view: View?) {
        val template = getTemplate() ?: return
        // The stage stays in its size mode while the sheet is open; closeResize puts it back in
        // edit mode.
        stageView.setTemplateSizeMode()
        sizeSheet().apply {
            visibility = View.VISIBLE
            onSizeChanged = OnCanvasSizeChangedAction(this@EditTemplateActivity)
            onAspectChanged = OnAspectChangedAction(this@EditTemplateActivity)
            // Applying a size and closing both end in closeResize with template.size, read from
            // the template captured when the sheet opened.
            onSizeSelected = { width, height, fitMode -> OnCustomSizeSelectedAction(this@EditTemplateActivity)(width, height, fitMode); closeResize(template.size) }
            onCancel = OpenCustomSizeAction(this@EditTemplateActivity)
            onFallback = UpSellLauncher(this@EditTemplateActivity)
            onClose = { closeResize(template.size) }
            // The sheet starts on the template's current size with FitMode.FIT.
            setCurrentSize(template.size.width, template.size.height, FitMode.FIT)
        }
        // Previews are shown only when both a foreground and a background bitmap arrive.
        viewModel.getPreviewsForResize { foreground, background -> if (foreground != null && background != null) ShowResizePreviewLambda(this)(foreground, background) }
    }

    private fun sizeSheet() = findViewById<EditTemplateSizeBottomSheet>(R.id.edit_template_edit_template_size_bottom_sheet)

    /** Back to the editor; a size that was only previewed gives way to [size], the template's own. */
    private fun closeResize(size: Size) {
        OnCanvasSizeChangedAction(this).invoke(size.width, size.height)
        sizeSheet().visibility = View.GONE
        findViewById<View>(R.id.edit_template_resize_preview).visibility = View.GONE
        findViewById<View>(R.id.edit_template_resize_preview_background).visibility = View.GONE
        stageView.visibility = View.VISIBLE
        // Back in edit mode with no completion callback.
        stageView.setEditTemplateMode(null)
    }

    /** The template's replaceable photo: a picked picture is scanned, and its cut-out takes the photo's place. */
    fun onConceptEditClicked(view: View?) {
        // Nothing happens when the template has no replaceable concept; only gallery images are
        // offered, and the scan gets the picked bitmap and a render of the stage, or the bitmap
        // again if the render is null.
        val concept = viewModel.findReplaceableConcept() ?: return
        pickImages({ bitmap, _ -> showImageScan(bitmap, renderStageBitmap(0, 0) ?: bitmap, LabeledMask.MaskType.FREE, concept) }, listOf(ImageSource.GALLERY))
    }

    /** The template drawn off screen at width × height; 0 (as callers pass) is the template's own size. */
    fun renderStageBitmap(width: Int, height: Int): Bitmap? {
        val template = getTemplate() ?: return null
        // Each dimension falls back separately: for a 1080×1920 template, (0, 0) renders 1080×1920
        // and (540, 0) renders 540×1920.
        val renderer = OffscreenRenderer(if (width > 0) width else template.size.width, if (height > 0) height else template.size.height)
        renderer.setTemplate(template)
        // The renderer is destroyed after its bitmap is read, so each call builds and frees its
        // own offscreen renderer.
        return renderer.getBitmap().also { renderer.destroy() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The subscription screen for a pro template or tool: a template still loading is opened once paid, else left.
            102 -> if (!isTemplateEditable()) { if (SubscriptionManager.isProActive) reloadTemplate() else finish() }
            // 103: with an active subscription, the watermark changes are discarded.
            103 -> if (SubscriptionManager.isProActive) viewModel.discardWatermarkChanges()
            // 104 carries a custom size in two extras; a missing extra reads as 0.
            104 -> if (resultCode == RESULT_OK && data != null)
                sizeSheet().applySize(data.getIntExtra("INTENT_CUSTOM_SIZE_WIDTH", 0), data.getIntExtra("INTENT_CUSTOM_SIZE_HEIGHT", 0))
        }
    }

    // * ActionHandler * //

    override fun onFlip(concept: Concept) {
        // Mirrors horizontally about the centre of the bounding box, after the existing transform:
        // with a centre at x = 300, a point at x = 250 goes to 350 and the centre stays put.
        concept.transform.postScale(-1f, 1f, concept.boundingBox.centerX(), concept.boundingBox.centerY())
        handleConceptUpdated()
    }

    override fun onRemove(concept: Concept) {
        // The watermark goes with a subscription.
        if (concept.label == ObjectCategory.WATERMARK && !SubscriptionManager.isProActive) return OpenUpSellAction(this).invoke()
        // Removal runs on a background coroutine in GlobalScope, so it is not cancelled when the
        // activity is destroyed.
        GlobalScope.launch(Dispatchers.Default) { viewModel.removeConceptCoroutine(this, concept) }
    }

    override fun onReset(concept: Concept) {
        // force = true has the transform computed again from the canvas size even though the
        // concept already has one.
        concept.computeTransform(canvasSize, force = true)
        handleConceptUpdated()
    }

    /**
     * The copy keeps both the background and the mask.
     */
    override fun onDuplicate(concept: Concept) =
        DuplicateConceptBlock(concept, this, viewModel, keepBackground = true, keepMask = true).invoke()

    override fun updateConcept(concept: Concept, loadCounter: Boolean) = ConceptUpdateHandler(this).invoke(concept, loadCounter)

    /**
     * Dismissing the tools clears the selection.
     */
    override fun onDismiss() = selectConcept(null)

    /**
     * Locking does nothing in this editor.
     */
    override fun onLock(concept: Concept) = Unit

    /** The cut-out presets: Free is cut out on the stage (guided, or by hand); the others scan the layer again with their model. */
    override fun onMaskChanged(concept: Concept, type: LabeledMask.MaskType) {
        // Non-free types reopen the scan with the concept's stored source and mask, and its result
        // replaces this concept.
        if (type != LabeledMask.MaskType.FREE) return showImageScan(concept.loadSourceBitmap(), concept.loadMaskBitmap(), type, concept)
        val sheet = findViewById<EditMaskInteractiveBottomSheet>(R.id.edit_template_edit_mask_interactive_bottom_sheet)
        sheet.visibility = View.VISIBLE
        sheet.setController(stageView.interactiveMaskEditor)
        // Each guided input goes to segmentation on the view model's scope, and the stage applies
        // the changed concept that comes back.
        stageView.startInteractiveSegmentation { data ->
            viewModel.launch { viewModel.sendSegmentationCoroutine(this, concept, data) { changed, sent -> stageView.updateConcept(changed, sent) } }
        }
        sheet.setOnHelpListener { showInteractiveSegmentationHelp(InteractiveSegmentationHelpSheet()) }
        // Manual mode swaps this sheet for the brush sheet.
        sheet.setOnManualModeListener { sheet.visibility = View.GONE; startManualCutout() }
        // Done hides the sheet and returns the stage to edit mode, then refreshes as after a
        // concept update.
        sheet.setOnDoneListener { sheet.visibility = View.GONE; stageView.setEditTemplateMode { handleConceptUpdated() } }
    }

    /**
     * The hand-drawn cut-out: the sheet drives the stage's mask editor, and a dismiss returns to
     * edit mode the same way as Done.
     */
    private fun startManualCutout() {
        val sheet = findViewById<EditMaskBottomSheet>(R.id.edit_template_edit_mask_bottom_sheet)
        sheet.visibility = View.VISIBLE
        stageView.startMaskEdit()
        sheet.setMaskListener(stageView.maskEditor)
        sheet.setOnDismissCallback { sheet.visibility = View.GONE; stageView.setEditTemplateMode { handleConceptUpdated() } }
    }

    /** A new layer for a null concept, else the concept's image and mask replaced. */
    override fun onExport(bitmap: Bitmap, mask: LabeledMask, concept: Concept?, type: LabeledMask.MaskType?) {
        // The new concept takes the mask's label, with its blend mode as filter name.
        if (concept == null) viewModel.addConcept(Concept(mask.label).apply { filterName = mask.blendMode }, bitmap, mask.mask)
        else viewModel.updateConceptSource(concept, bitmap, mask.mask)
    }

    /** Moving a shadow: the stage's next drag moves it, and the mode ends as the finger lifts, as the cut-out sheets end theirs. */
    override fun onPointInput(concept: Concept, input: FilterAction.ControlInput.PointInput) {
        // The listener stays installed after the mode ends; it acts only on a finger lift while
        // the stage is in position mode.
        stageView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP && stageView.mode == Stage.Mode.EDIT_POSITION) stageView.setEditTemplateMode { handleConceptUpdated() }
            // Returning false leaves the event to the stage's own touch handling, so the drag
            // still moves the shadow.
            false
        }
        stageView.startPositionEdit(input)
    }

    /**
     * Counts every concept of the template, 0 without a template; the background flag is not
     * looked at.
     */
    override fun loadCount(background: Boolean, success: (Int) -> Unit) = success(getTemplate()?.concepts?.size ?: 0)

    /**
     * Only the sources in accept are shown as tabs; a pick hides the sheet before handing the
     * bitmap on.
     */
    override fun pickImages(success: (Bitmap, RemoteImageHolder) -> Unit, accept: List<ImageSource>) {
        val picker = findViewById<ImagePickerBottomSheet>(R.id.edit_template_image_picker_bottom_sheet)
        val behavior = BottomSheetBehavior.from(picker)
        picker.setupPager(supportFragmentManager)
        picker.showTabs(accept, { bitmap, info -> behavior.state = BottomSheetBehavior.STATE_HIDDEN; success(bitmap, info) }, null, null)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onSelect(concept: Concept) = selectConcept(concept)

    /**
     * A deselection clears the selection, whichever concept is given.
     */
    override fun selectConcept(concept: Concept, selected: Boolean) = selectConcept(if (selected) concept else null)

    /** A text concept's text, edited in the text dialog. */
    override fun onConceptEdit(concept: Concept) {
        // Concepts other than text are ignored; the dialog starts from the raw text, and the
        // validated text is applied off the main thread.
        val textConcept = concept as? TextConcept ?: return
        showEditFragment(AddTextConceptFragment.newInstance(textConcept.codedText.rawText).apply {
            setValidateCallback { text -> viewModel.launch(Dispatchers.Default) { updateTextConceptContinuation(this, textConcept, text, viewModel) } }
        })
    }

    /**
     * 1 moves the concept to the front; any other value, as in onSendToBack, moves it to the back.
     */
    override fun onBringToFront(concept: Concept) = moveConcept(concept, 1)

    override fun onSendToBack(concept: Concept) = moveConcept(concept, 0)

    override fun openColorPicker(showDelete: Boolean, onColorPicked: (Int) -> Unit) =
        findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet).showColorPicker(showDelete, onColorPicked)

    /** Index 0 is the watermark for non-pro users (see EditTemplateSetTemplate); the background stays last. */
    private fun moveConcept(concept: Concept, toFront: Int) {
        // Lower indices are in front; with [watermark, A, B, background], sending A to back
        // removes it, finds last = 2 and gives [watermark, B, A, background], while bringing a
        // concept to front inserts it at first = 1; without a background it goes to the end of the
        // list.
        val concepts = getTemplate()?.concepts ?: return
        concepts.remove(concept)
        val first = if (concepts.firstOrNull()?.label == ObjectCategory.WATERMARK) 1 else 0
        val last = concepts.indexOfFirst { it.label == ObjectCategory.BACKGROUND }.let { if (it == -1) concepts.size else it }
        concepts.add(if (toFront == 1) first else last, concept)
        // As the layer sheet reports them: without the watermark, which the view model keeps on top.
        ConceptsUpdateHandler(this).invoke(concepts.filter { it.label != ObjectCategory.WATERMARK })
    }

    companion object {
        /**
         * Hands the template from createIntent to onCreate outside the Intent; onCreate clears it
         * once read.
         */
        private var currentTemplate: Template? = null
        private var currentBitmap: Bitmap? = null

        @JvmStatic
        fun setCurrentTemplate(template: Template) {
            currentTemplate = template
        }

        @JvmStatic
        fun setCurrentBitmap(bitmap: Bitmap?) {
            currentBitmap = bitmap
        }

        /** The in-app review has run: it is recorded, and not asked for again. */
        @JvmStatic
        fun onReviewFlowCompleted(activity: EditTemplateActivity, task: Task<Void>) = activity.viewModel.incrementReviewRequested()

        fun pickImages(activity: EditTemplateActivity, sources: List<ImageSource>, handleImagePicked: (Bitmap, RemoteImageHolder) -> Unit) =
            activity.pickImages(handleImagePicked, sources)

        @JvmStatic
        fun createIntent(context: Context, template: Template? = null, batchModeImages: ArrayList<Uri>? = null, bitmap: Bitmap? = null): Intent {
            template?.let { setCurrentTemplate(it) }
            setCurrentBitmap(bitmap)
            return Intent(context, if (batchModeImages != null) BatchModeActivity::class.java else EditTemplateActivity::class.java).apply {
                batchModeImages?.let { putParcelableArrayListExtra("INTENT_BATCH_MODE_IMAGES", it) }
            }
        }
    }
}

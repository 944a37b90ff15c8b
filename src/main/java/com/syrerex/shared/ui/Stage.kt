/*
 * Renders the template editor through a TemplateRenderer on a texture view and sends each touch to
 * the helper that matches the current mode. The helpers are the mask painter, the interactive
 * segmentation helper, the position dragger, or, in the remaining modes, transform tracking with
 * guideline snapping. The start methods switch the mode and install a draw callback, while
 * setEditTemplateMode saves a painted mask in the background and then clears the callback on Main.
 * currentConcept is shared by all modes, so setConcept comes before any start call. setCanvasSize
 * keeps the renderer and both mask helpers at one size, and results leave through the public
 * listener fields.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import app.analytics.AnalyticsTracker
import app.imageutil.dpToPx
import app.render.egl.TemplateRenderer
import app.render.egl.texture.RenderTextureView
import com.syrerex.features.home.data.getRotationDegrees
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.guideline.DragTracker
import com.syrerex.features.template_edit.ui.guideline.EditMaskHelper
import com.syrerex.features.template_edit.ui.guideline.EditMaskInteractiveHelper
import com.syrerex.features.template_edit.ui.guideline.GuidelineSnapper
import com.syrerex.models.Guideline
import com.syrerex.util.ui.MultiTouchHandler
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Stage @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?) : RenderTextureView(context, attributeSet), CoroutineScope {
    enum class Mode {
        LOADING_TEMPLATE,
        EDIT_TEMPLATE,
        EDIT_MASK,
        EDIT_MASK_INTERACTIVE,
        EDIT_POSITION,
        EDIT_TEMPLATE_SIZE
    }

    var onBitmapReady: ((Bitmap?) -> Unit)? = null
    // The listeners are public: the editor assigns them directly. Changed and edited always get a
    // concept, as their handlers take a non-null one.
    var onItemsUpdated: ((ArrayList<Guideline>) -> Unit)? = null
    var onModeChanged: ((Mode) -> Unit)? = null
    var onConceptTouched: ((Concept?, Boolean) -> Unit)? = null
    var onConceptChanged: ((Concept) -> Unit)? = null
    var onConceptEdited: ((Concept) -> Unit)? = null

    fun setOnItemsUpdatedListener(callback: (ArrayList<Guideline>) -> Unit) {
        onItemsUpdated = callback
    }

    fun setOnConceptTouchedListener(callback: (Concept?, Boolean) -> Unit) {
        onConceptTouched = callback
    }

    fun setOnConceptChangedListener(callback: (Concept) -> Unit) {
        onConceptChanged = callback
    }

    fun setOnConceptEditedListener(callback: (Concept) -> Unit) {
        onConceptEdited = callback
    }

    private val job = Job()
    /**
     * The context holds only the Job, so a launch here without a dispatcher runs on
     * Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext
        get() {
            return job
        }

    private val touchTracker = MultiTouchHandler(context, StageEditTouchLambda(this))
    private val positionEditor = DragTracker()
    val maskEditor = EditMaskHelper()
    val interactiveMaskEditor = EditMaskInteractiveHelper()
    private val transformController = GuidelineSnapper()
    /**
     * Backing field for mode; it starts in EDIT_TEMPLATE without going through the setter, so no
     * listener fires during construction.
     */
    private var currentMode: Mode = Mode.EDIT_TEMPLATE

    var mode: Mode
        get() {
            return currentMode
        }
        /**
         * The setter is private, so only the start and set-mode methods of this class change the
         * mode.
         */
        private set(value) {
            currentMode = value
            // Entering either mask mode starts the timer only once, and moving between the two
            // mask modes keeps the first start time. Leaving them logs whole seconds, so 95,400 ms
            // gives 95, and resets the timer to -1.
            if (value == Mode.EDIT_MASK || value == Mode.EDIT_MASK_INTERACTIVE) {
                if (maskEditStartTime == -1L) maskEditStartTime = System.currentTimeMillis()
            } else {
                if (maskEditStartTime > 0) {
                    val timeEditedSec = (System.currentTimeMillis() - maskEditStartTime) / 1000
                    AnalyticsTracker.logEvent("Mask:Validated", mapOf("Time Manually Edited" to timeEditedSec))
                }
                maskEditStartTime = -1L
            }
            // Fires on every assignment, even when the mode is unchanged.
            onModeChanged?.invoke(value)
        }
    var currentConcept: Concept? = null

    val editorView = TemplateRenderer(false)

    init {
        setOpaque(false)
        setDefaultEglConfigChooser()

        editorView.setListener(WeakReference(this))
        setRenderer(editorView)
        setRenderMode(0)
    }

    val canvasSize: Size
        get() {
            return editorView.textureSize
        }
    val editorViewProperty: TemplateRenderer
        get() {
            return editorView
        }

    /**
     * Ratio of texture width to viewport width; a 2160-wide texture shown 1080 wide gives 2.0. It
     * is passed to every touch helper with each event.
     */
    private fun computeScale(): Float {
        return editorView.textureSize.width / editorView.viewportSize.width.toFloat()
    }

    /**
     * The frame is captured at half the canvas size, so the touch point is halved to match. The
     * source square is srcHalfSize wide and is drawn into a srcSize square, which is a 2x
     * enlargement. If dpToPx(200) is 600, srcHalfSize is 300, and the point (800, 1000) becomes
     * (400, 500). The source rect (250, 350, 550, 650) then fills the 600 px bitmap.
     */
    private fun sendMagnifiedPatch(point: Point) {
        val sourceBitmap = getBitmap(canvasSize.width / 2, canvasSize.height / 2) ?: return
        val srcHalfSize: Int = dpToPx(200) / 2
        val srcSize: Int = srcHalfSize * 2
        val bitmap: Bitmap = Bitmap.createBitmap(srcSize, srcSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pointX: Int = point.x / 2
        val pointY: Int = point.y / 2

        canvas.drawBitmap(
            sourceBitmap,
            Rect(pointX -srcHalfSize / 2, pointY -srcHalfSize / 2, pointX +srcHalfSize / 2, pointY +srcHalfSize / 2),
            RectF(0F, 0F, srcSize.toFloat(), srcSize.toFloat()),
            null
        )
        onBitmapReady?.invoke(bitmap)
    }

    fun isEditingTemplate(): Boolean {
        return mode == Mode.EDIT_TEMPLATE
    }
    /**
     * Keeps the renderer and both mask helpers on the same canvas dimensions whenever the size
     * changes.
     */
    fun setCanvasSize(value: Size) {
        editorView.textureSize = value
        maskEditor.size = value
        interactiveMaskEditor.viewSize = value
    }

    var lastInputPoint: FilterAction.ControlInput.PointInput? = null

    /**
     * -1 means no mask edit is being timed; only the mode setter changes it.
     */
    private var maskEditStartTime = -1L

    fun setConcept(concept: Concept?) {
        currentConcept = concept
        transformController.reset(concept)
    }

    // Resets the interactive mask selection while it is being edited.
    // Returns true if the selection was reset.
    fun cancelInteractiveMask(): Boolean {
        return if (mode == Mode.EDIT_MASK_INTERACTIVE && interactiveMaskEditor.editState == EditMaskInteractiveHelper.EditingState.EDITING_MASK) {
            interactiveMaskEditor.resetSelection()
            true
        } else {
            false
        }
    }

    /**
     * The helper reports results through resultListener and asks for repaints through
     * repaintListener. Its draw callback is installed only from init's completion block.
     */
    fun startInteractiveSegmentation(onInteractiveSegmentationDataUpdated: (InteractiveSegmentationData) -> Unit) {
        mode = Mode.EDIT_MASK_INTERACTIVE
        interactiveMaskEditor.resultListener = onInteractiveSegmentationDataUpdated
        interactiveMaskEditor.repaintListener = { editorView.requestRedraw() }
        interactiveMaskEditor.init(context, currentConcept) {
            editorView.setDrawCallback() {
                interactiveMaskEditor.draw(it)
            }
        }
    }

    fun startMaskEdit() {
        mode = Mode.EDIT_MASK
        maskEditor.onInvalidated = { editorView.requestRedraw() }
        // The draw callback is installed from init's completion block, and invalidations from the
        // painter trigger a redraw.
        maskEditor.init(context, currentConcept) {
            editorView.setDrawCallback() {
                maskEditor.draw(it)
            }
        }
    }

    /**
     * The mode and lastInputPoint are set even without a concept; the drag begins only when a
     * concept exists.
     */
    fun startPositionEdit(inputPoint: FilterAction.ControlInput.PointInput) {
        mode = Mode.EDIT_POSITION
        this.lastInputPoint = inputPoint
        val concept = currentConcept ?: return
        val angle = Math.toRadians(concept.transform.getRotationDegrees())
        val point = inputPoint.getter.invoke()
        // Rotate the input point back into the concept's unrotated space
        val positionPoint = PointF(
            (Math.cos(-angle) * point.x - Math.sin(-angle) * point.y).toFloat(),
            (Math.sin(-angle) * point.x + Math.cos(-angle) * point.y).toFloat(),
        )
        positionEditor.begin(currentConcept, positionPoint)

        requestRender()
    }

    fun setEditTemplateMode(onDone: (() -> Unit)?) {
        // Saving the mask runs on the background dispatcher. The mode change, clearing the draw
        // callback and onDone all run on Main, in that order, so onDone always sees EDIT_TEMPLATE.
        launch {
            // Only EDIT_MASK saves a bitmap; leaving the interactive mask mode saves nothing here.
            if (mode == Mode.EDIT_MASK) {
                maskEditor.saveLatestMaskBitmap()
            }

            launch(Dispatchers.Main) {
                mode = Mode.EDIT_TEMPLATE
                editorView.setDrawCallback(null)

                onDone?.invoke()
            }
        }
    }

    fun setTemplateSizeMode() {
        mode = Mode.EDIT_TEMPLATE_SIZE
    }

    fun updateConcept(concept: Concept, enabled: Boolean) {
        interactiveMaskEditor.onDataReceived(concept, enabled)
    }

    /**
     * Every branch returns true, so the view consumes every touch event in every mode.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mode = this.mode
        when (mode) {
            Stage.Mode.EDIT_MASK -> {
                touchTracker.dispatchTouch(event, currentConcept, computeScale(), maskEditor.matrix) { motionEvent, pointerCount ->
                    val point: Point? = maskEditor.onTouchEvent(motionEvent, computeScale(), pointerCount)
                    if (motionEvent.action == MotionEvent.ACTION_MOVE && pointerCount == 1 && point != null) {
                        this.sendMagnifiedPatch(point)
                    } else {
                        onBitmapReady?.invoke(null)
                    }
                    requestRender()
                }
                return true
            }
            Stage.Mode.EDIT_MASK_INTERACTIVE -> {
                // While the helper is busy, touches still reach the tracker, but with no callback.
                if (!interactiveMaskEditor.isBusy) {
                    touchTracker.dispatchTouch(event, currentConcept, computeScale(), interactiveMaskEditor.transform) { motionEvent, pointerCount ->
                        if (interactiveMaskEditor.isBusy) {
                            onConceptTouched?.invoke(currentConcept, event.action == MotionEvent.ACTION_MOVE)
                        } else {
                            val point: Point? = interactiveMaskEditor.onTouchEvent(motionEvent, computeScale(), pointerCount)
                            if (motionEvent.action == MotionEvent.ACTION_MOVE && pointerCount == 1 && point != null) {
                                this.sendMagnifiedPatch(point)
                            } else {
                                onBitmapReady?.invoke(null)
                            }
                        }
                        editorView.requestRedraw()
                    }
                } else {
                    touchTracker.dispatchTouch(event, currentConcept, computeScale(), interactiveMaskEditor.transform)
                }
                return true
            }
            Stage.Mode.EDIT_POSITION -> {
                touchTracker.dispatchTouch(event, currentConcept, computeScale(), maskEditor.matrix) { motionEvent, pointerCount ->
                    this.positionEditor.handleDrag(motionEvent, computeScale(), pointerCount) {
                        StageConceptPointLambda(this).invoke(it) // the dragged point is kept, not dropped
                        // The !! depends on a concept being present, which startPositionEdit
                        // requires before a drag begins.
                        onConceptEdited?.invoke(currentConcept!!)
                    }
                }
                return true
            }
            else -> {
                // Handles LOADING_TEMPLATE, EDIT_TEMPLATE and EDIT_TEMPLATE_SIZE. The tracker
                // updates touchTransform, the snapper compares it with the matrix from before the
                // touch, and result collects the guidelines it passes back.
                val result = arrayListOf<Guideline>()

                // Matrix(null) yields identity. matrix keeps the transform before the touch, while
                // touchTransform is handed to the tracker for this event.
                val matrix = Matrix(currentConcept?.transform)
                val touchTransform = Matrix(currentConcept?.transform)
                touchTracker.dispatchTouch(event, currentConcept, computeScale(), touchTransform)
                // One pointer is a drag, two or more a scale or rotate gesture, and zero means
                // every finger is up.
                val touched = touchTracker.pointerCount > 0
                val isScalingOrRotating = touchTracker.pointerCount > 1
                // Snapping applies only once touchDuration exceeds 100, so a short tap does not
                // move the concept.
                val longPress = touchTracker.touchDuration > 100
                if (event.action == MotionEvent.ACTION_MOVE && longPress) {
                    val guideline = transformController.snapToGuidelines(matrix, touchTransform, canvasSize, isScalingOrRotating, result)
                    currentConcept?.transform = guideline
                }
                requestRender()
                onConceptTouched?.invoke(currentConcept, event.action == MotionEvent.ACTION_MOVE || touched)
                if (!touched) {
                    // Once no pointers remain, the snapper's rotation lock is cleared before the
                    // next gesture.
                    transformController.clearRotationLock()
                }
                if (event.action != MotionEvent.ACTION_MOVE) {
                    result.clear() // guidelines are only shown while moving
                }
                onItemsUpdated?.invoke(result)
                return true
            }
        }
    }

    /**
     * Releases only after onDrawFrame returns, so a thread waiting on the semaphore resumes after
     * the frame is drawn.
     */
    private fun drawAndRelease(semaphore: Semaphore) {
        editorView.onDrawFrame()
        semaphore.release()
    }

    // Members the editor calls: the touch scale, a redraw, and the tool and busy state it sets.
    val scale: Float get() = computeScale()
    private var selectedTool = 0
    private var isUpdating = false
    fun refresh() = editorView.requestRedraw()
    fun setSelectedTool(tool: Int) { selectedTool = tool }
    fun setUpdating(updating: Boolean) { isUpdating = updating }
}

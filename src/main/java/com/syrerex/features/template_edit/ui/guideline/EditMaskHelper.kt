/*
 * Keeps a brush-painted mask for a concept's source image, as a stroke history laid over a base
 * mask bitmap. Touch events are mapped through the inverse of a fit matrix into source-pixel
 * coordinates and built into a smoothed path; on release, that path becomes a Stroke. draw
 * rebuilds a tinted overlay at source size each frame and composites it over the base image
 * through the fit matrix. saveLatestMaskBitmap renders the same history as white-keep/black-clear
 * pixels and hands the result to the concept. size should be set before init, because init builds
 * the fit matrix from it.
 */
package com.syrerex.features.template_edit.ui.guideline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Size
import android.view.MotionEvent
import androidx.core.util.component1
import androidx.core.util.component2
import app.imageutil.dpToPx
import app.imageutil.tintBitmap
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.createFitMatrix
import com.syrerex.features.home.data.getScale
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.view.DrawMode
import com.syrerex.features.template_edit.ui.view.StrokeThickness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.math.PI

class EditMaskHelper {
    /**
     * Changing the size resets the brush widths, since getWidthForCanvas depends on the view size.
     */
    var size: Size = Size(0, 0)
        set(value) {
            field = value
            updatePaints()
        }
    /**
     * Maps source-bitmap pixels to view pixels. Only init replaces it, using the concept's fit
     * matrix for the current size.
     */
    var matrix: Matrix = Matrix()
        private set

    var onInvalidated: (() -> Unit)? = null
    private var brushState = DrawMode.ERASING
    private var brushSize: StrokeThickness = StrokeThickness.MEDIUM

    /**
     * Holds the last touch point in source coordinates. A value of -1 means no gesture is in
     * progress, and draw then hides the brush cursor.
     */
    private var lastX = -1f
    private var lastY = -1f
    private var isFirstPoint = true

    private var maskBitmap: Bitmap? = null
    private var baseBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    private var strokeBitmap: Bitmap? = null

    private var strokeCanvas = Canvas()
    private var currentPath = Path()

    private val strokes = ArrayList<Stroke>()

    /**
     * Mirrors brushState == ERASING and is refreshed only in updatePaints. It is copied into each
     * new Stroke as isClear.
     */
    private var erasing = true
    private var multiTouch = false
    /**
     * While true, draw reuses the last composed strokeBitmap instead of rebuilding it. This
     * happens while a dropped stroke is being baked into maskBitmap in the background.
     */
    private var useCachedBitmap = false

    private var concept: Concept? = null
    var onHasStrokesChanged: ((Boolean) -> Unit)? = null

    private var brushColor: Color = Color.valueOf(Color.BLUE)

    private var strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private var drawPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Alpha 150 of 255 draws the stroke overlay at roughly 59% opacity, so the base image stays
     * visible beneath it.
     */
    private val overlayPaint = Paint().apply {
        alpha = 150
    }

    private val outerCirclePaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        strokeWidth = dpToPx(2f)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
    }

    private var innerCirclePaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = dpToPx(2f)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
        pathEffect =
            DashPathEffect(floatArrayOf(2f, 2f), 0f)
    }

    private fun updatePaints() {
        // The width is in view pixels. Strokes store it together with the matrix scale so it can
        // later be converted to source pixels.
        val w = brushSize.getWidthForCanvas(size)
        erasing = brushState == DrawMode.ERASING

        strokePaint.strokeWidth = w
        // This simplifies to 2π·0.5·2 = 2π for any nonzero w. For example, w = 20 gives
        // 2π·20/10·0.5 ≈ 6.28, so the dash and gap lengths do not grow with the brush.
        val intervals =
            (2 * PI * w / (w / 2)).toFloat() * 0.5f
        innerCirclePaint.pathEffect = DashPathEffect(FloatArray(2) { intervals }, 0f)
        outerCirclePaint.strokeWidth = brushSize.baseWidth
        innerCirclePaint.strokeWidth = brushSize.baseWidth
    }

    /**
     * One finished gesture, with its path in source coordinates. lineWidth is the view-space
     * width, and scale is the fit matrix scale at the time the gesture was recorded.
     */
    data class Stroke(
        private val lineWidth: Float,
        val path: Path,
        val isClear: Boolean,
        private val scale: Float
    ) {
        fun scaleWidth(inputSize: Float): Float {
            // Converts the view width into source pixels. For example, lineWidth 30 with scale 0.5
            // and inputSize 1 gives 60 source pixels.
            return (lineWidth * inputSize) / scale
        }
    }

    suspend fun saveLatestMaskBitmap() {
        withContext(Dispatchers.IO) {
            val concept = concept ?: return@withContext Timber.e("Concept is null")
            val bitmap = Bitmap.createBitmap(
                concept.sourceSize.width,
                concept.sourceSize.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas().apply {
                setBitmap(bitmap)
            }

            // Black is the cleared baseline. The stored mask is drawn on top, and the strokes are
            // then replayed in order, so later strokes win.
            canvas.drawColor(Color.BLACK)
            maskBitmap?.let { mask ->
                canvas.drawBitmap(mask, 0f, 0f, strokePaint)
            }
            // Iterating over a copy of the list keeps a concurrent touch-up, which adds or removes
            // strokes, from disturbing this loop.
            ArrayList(strokes).forEach { stroke ->
                renderStroke(canvas, stroke, false)
            }

            concept.saveMaskBitmap(bitmap)
        }
    }

    private fun renderStroke(canvas: Canvas, stroke: Stroke, isDisplay: Boolean) {
        val strokeCopy = Path()
        strokeCopy.addPath(stroke.path)
        // A copy of the paint is used so the shared drawPaint template is never changed by the
        // per-stroke mode and color.
        val drawPaint = Paint(this.drawPaint)
        drawPaint.strokeWidth = stroke.scaleWidth(1f)

        // drawPaint is copied per call, and every field is reassigned on each call. On screen, clear strokes
        // cut the tinted overlay with DST_OUT, while export uses plain colors with no xfermode.
        if (isDisplay) {
            drawPaint.xfermode = if (stroke.isClear) {
                PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            } else {
                PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            }

            drawPaint.color = brushColor.toArgb()
        } else {
            drawPaint.xfermode = null
            drawPaint.color = if (stroke.isClear) Color.BLACK else Color.WHITE
        }

        canvas.drawPath(strokeCopy, drawPaint)
    }

    fun clearStrokes() {
        // Only the newest stroke is removed, so each call works as one undo step. Strokes already
        // baked into maskBitmap cannot be removed this way.
        strokes.removeLastOrNull()
        onHasStrokesChanged?.invoke(strokes.isNotEmpty())
        onInvalidated?.invoke()
    }

    fun updateBrush(brushState: DrawMode, brushSize: StrokeThickness) {
        this.brushState = brushState
        this.brushSize = brushSize
        // Repaints at once so the cursor size and mode take effect before the next touch.
        updatePaints()
        onInvalidated?.invoke()
    }

    fun draw(canvas: Canvas) {
        // A copy of the fit matrix is used for all drawing below, so the shared matrix is never
        // changed.
        canvas.drawColor(Color.WHITE)
        val matrix = Matrix()
        matrix.postConcat(this.matrix)

        val concept = concept ?: return Timber.e("Concept is null")
        if (useCachedBitmap) { //Optimization
            baseBitmap?.let {
                canvas.drawBitmap(it, matrix, null)
            }

            strokeBitmap?.let {
                canvas.drawBitmap(it, matrix, overlayPaint)
            }

            // This requests another frame, so frames keep repeating until the background bake
            // clears the flag.
            onInvalidated?.invoke()
            return
        }

        // A new source-size bitmap is allocated on every non-cached frame. The tinted preview mask
        // is its bottom layer.
        strokeBitmap =
            Bitmap.createBitmap(
                concept.sourceSize.width,
                concept.sourceSize.height,
                Bitmap.Config.ARGB_8888
            )
        strokeCanvas = Canvas().apply {
            setBitmap(strokeBitmap)
        }

        previewBitmap?.let { bmp ->
            strokeCanvas.drawBitmap(bmp, 0f, 0f, strokePaint)
        }

        // Draw strokes
        ArrayList(strokes).forEach { stroke ->
            renderStroke(strokeCanvas, stroke, true)
        }

        // The in-progress path is drawn only for single-pointer gestures, matching onTouchEvent,
        // which drops multi-touch gestures.
        if (!multiTouch) {
            val strokeWidth = brushSize.getWidthForCanvas(size)
            val copy = Path().also { it.addPath(currentPath) }
            Paint().apply {
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                color = brushColor.toArgb()
                xfermode = if (erasing) {
                    PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                } else {
                    PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
                }
                // The view-space brush width is divided by the matrix scale to get source pixels.
                // For example, 40 px at scale 2 draws 20 px in the source bitmap.
                this.strokeWidth = strokeWidth / matrix.getScale()
            }.also {
                strokeCanvas.drawPath(copy, it)
            }
        }

        baseBitmap?.let {
            canvas.drawBitmap(it, matrix, null)
        }

        strokeBitmap?.let {
            canvas.drawBitmap(it, matrix, overlayPaint)
        }

        // The cursor's position is mapped back to view space, but its radius is already in view
        // pixels, so it is not scaled.
        if (lastX >= 0 && lastY >= 0 && !multiTouch) {
            val floatArray = floatArrayOf(lastX, lastY)
            matrix.mapPoints(floatArray)
            canvas.drawCircle(
                floatArray[0],
                floatArray[1],
                brushSize.getWidthForCanvas(size) / 2f,
                outerCirclePaint
            )
            canvas.drawCircle(
                floatArray[0],
                floatArray[1],
                brushSize.getWidthForCanvas(size) / 2f,
                innerCirclePaint
            )
        }
    }

    fun init(context: Context, concept: Concept?, onInitialized: (() -> Unit)?) {
        // All setup runs on a background coroutine and resets the position, the live path and the
        // history. Callbacks are invoked on the main thread only when setup is done.
        GlobalScope.launch {
            this@EditMaskHelper.concept = concept

            lastX = -1f
            lastY = -1f

            strokeBitmap = null
            currentPath.reset()
            strokes.clear()
            onHasStrokesChanged?.invoke(false)

            matrix = Matrix()
            concept?.let {
                // The fit matrix depends on size, so a size of zero here gives a degenerate
                // matrix.
                matrix = it.createFitMatrix(size, false, true)
            }

            brushColor = Color.valueOf(context.getColor(R.color.edit_mask_blue))
            drawPaint.color = brushColor.toArgb()

            baseBitmap = concept?.getBaseBitmap()
            maskBitmap = concept?.getMaskBitmap()
            // The tinted copy of the saved mask is the bottom layer of every on-screen overlay.
            previewBitmap = maskBitmap?.tintBitmap(brushColor)
            val strokeSourceBitmap = concept?.sourceSize?.let { (width, height) ->
                Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
            }

            this.launch(Dispatchers.Main) {
                onInitialized?.invoke()
                onInvalidated?.invoke()
            }
        }
    }

    /**
     * The event coordinates are multiplied by scaleFactor. The returned Point uses these scaled
     * view coordinates, while the path uses the inverse-mapped source coordinates.
     */
    fun onTouchEvent(event: MotionEvent, scaleFactor: Float, pointerCount: Int): Point? {
        val offsetX = event.x * scaleFactor
        val offsetY = event.y * scaleFactor
        val pointer = Point(offsetX.toInt(), offsetY.toInt())

            // Once a second pointer appears, multiTouch stays set until ACTION_UP or ACTION_CANCEL, so the whole
            // gesture is dropped.
            if (pointerCount > 1) {
                multiTouch = true
            }

            // Moves during a multi-touch gesture only trigger a repaint, so no points are added to
            // the path.
            if (event.action == MotionEvent.ACTION_MOVE && multiTouch) {
                onInvalidated?.invoke()
                return null
            }

            val matrix = Matrix()
            matrix.postConcat(this.matrix)

            val invertedMatrix = Matrix()
            val matrixValues = floatArrayOf(offsetX, offsetY)

            // If the matrix cannot be inverted, the scaled view coordinates are used unchanged as
            // source coordinates.
            if (matrix.invert(invertedMatrix)) {
                invertedMatrix.mapPoints(matrixValues)
            } else {
                Timber.e("Could not invert matrix")
            }

            val xPos = matrixValues[0]
            val yPos = matrixValues[1]

            // ACTION_DOWN matches no branch, so the path starts on the first ACTION_MOVE
            // through isFirstPoint.
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (isFirstPoint) {
                        currentPath.reset()
                        currentPath.moveTo(xPos, yPos)
                        lastX = xPos
                        lastY = yPos
                        isFirstPoint = false
                    }

                    // The previous point is the control point, and the curve ends at the midpoint
                    // between the previous and current points. For example, last (10,10) and now
                    // (20,30) give control (10,10) and end (15,20).
                    currentPath.quadTo(lastX, lastY, (xPos + lastX) / 2, (yPos + lastY) / 2)
                    lastX = xPos
                    lastY = yPos
                }

                MotionEvent.ACTION_CANCEL -> {
                    multiTouch = false
                    isFirstPoint = true
                    currentPath.reset()
                    lastX = -1f
                    lastY = -1f
                }

                MotionEvent.ACTION_UP -> {
                    val pathLength = PathMeasure(currentPath, false).length
                    // A tap with no move leaves the path empty, so its length is 0 and nothing is
                    // added to the history.
                    if (pathLength > 0 && !multiTouch) {
                        val pathCopy = Path()
                        pathCopy.addPath(currentPath)

                        val strokeToAdd = Stroke(
                            strokePaint.strokeWidth,
                            pathCopy,
                            erasing,
                            matrix.getScale()
                        )

                        // Keep at most 10 strokes in the history
                        if (strokes.size >= 10) {
                            strokes.firstOrNull()?.let {
                                useCachedBitmap = true
                                GlobalScope.launch {
                                    // Bake the dropped stroke into the mask so it is kept
                                    maskBitmap = maskBitmap?.copy(Bitmap.Config.ARGB_8888, true)?.also { mask ->
                                        renderStroke(Canvas(mask), it, false)
                                    }
                                    previewBitmap = maskBitmap?.tintBitmap(brushColor)
                                    useCachedBitmap = false
                                }
                            }
                            strokes.removeAt(0)
                        }
                        strokes.add(strokeToAdd)
                        // Listeners are told whether any undoable strokes remain after the add.
                        onHasStrokesChanged?.invoke(!strokes.isEmpty())
                    }

                    // The gesture state is reset on every release, whether or not a stroke was
                    // kept, so the next ACTION_MOVE starts a new path.
                    multiTouch = false
                    isFirstPoint = true

                    currentPath.reset()
                    lastX = -1f
                    lastY = -1f
                }
            }
            onInvalidated?.invoke()
            return pointer
        }
    }

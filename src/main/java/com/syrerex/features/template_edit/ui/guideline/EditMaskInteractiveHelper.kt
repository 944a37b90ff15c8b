/*
 * Runs a two-phase interactive segmentation editor: the user first drags a normalized crop box
 * over an image, then paints keep and erase strokes that are sent out as
 * InteractiveSegmentationData. init loads the image and mask off the main thread and resets all
 * state on Main. After that, touches go through onTouchEvent, which inverts the view transform to
 * work in image pixels and either resizes cropRect or extends the stroke in progress.
 * startMaskEditing, a finished stroke and undo all call emitSegmentation, which moves the state to
 * WAITING_SERVER so touches are ignored until onDataReceived swaps in the new mask and returns to
 * EDITING_MASK. draw repaints from the shared fields (transform, bitmaps, strokes, cropRect), and
 * the host learns when to call it through repaintListener.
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
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.Size
import android.view.MotionEvent

import androidx.core.graphics.drawable.toBitmap

import app.imageutil.dpToPx
import app.imageutil.tintBitmap

import com.syrerex.application.AppSession
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.createFitMatrix
import com.syrerex.features.home.data.getRotationDegrees
import com.syrerex.features.home.data.getScale
import com.syrerex.features.home.data.getTransformedCorners
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.InteractiveSegmentationPath
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.view.DrawMode
import com.syrerex.features.template_edit.ui.view.StrokeThickness

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Holds no View of its own: the host supplies viewSize, forwards touch events with a scale factor
 * and calls draw whenever repaintListener fires.
 */
class EditMaskInteractiveHelper
{
    // Optional host callbacks; each runs on the thread of the method that fires it, and init and
    // onDataReceived fire theirs from Main coroutines.
    var stateListener: ((EditingState) -> Unit)? = null
    var repaintListener: (() -> Unit)? = null
    var hasStrokesListener: ((Boolean) -> Unit)? = null
    var resultListener: ((InteractiveSegmentationData) -> Unit)? = null

    private var concept: Concept? = null
    private var fullResolution = false
    // Phase of the editor; only updateEditState assigns it, so every change is followed by
    // stateListener and a repaint.
    var editState = EditingState.EDITING_BOUNDING_BOX
        private set
    // Handle chosen by the hit test for the current gesture: UNKNOWN means not yet tested and NONE
    // means the touch missed every handle. ACTION_UP and init reset it to UNKNOWN, so each gesture
    // is tested once.
    private var dragHandle = DragHandle.UNKNOWN
    private var sessionId = ""
    private var conceptSourceSize = Size(1, 1)
    private val strokes: ArrayList<Stroke> = ArrayList()
    // Samples of the stroke in progress, each stored as [y / sourceHeight, x / sourceWidth], which
    // matches the row-first order of the bounding box that is sent out.
    private val currentPoints: ArrayList<ArrayList<Float>> = ArrayList()
    // Last touch point in image pixels; -1 marks no active touch, which also hides the brush
    // outline in draw.
    private var lastX: Float = -1f
    private var lastY: Float = -1f
    private var drawCanvas = Canvas()
    private var brushSize = StrokeThickness.MEDIUM
    private var brushState = DrawMode.ERASING
    // Maps image pixels to view pixels; onTouchEvent inverts it and draw applies it, and init
    // replaces it with the concept's fit matrix.
    var transform = Matrix()
        private set

    private var firstPoint = true
    // Set once a second pointer appears and kept until ACTION_UP, so the whole gesture counts as
    // multi-touch: moves are ignored, no stroke is recorded and draw shows the merged preview.
    private var multiTouch = false
    private var erasing = true
    var isBusy = false
        private set
    private var currentPath = Path()
    private var imageBitmap: Bitmap? = null
    private var tintSource: Bitmap? = null
    private var maskSource: Bitmap? = null
    private var maskLayer: Bitmap? = null
    private var overlayLayer: Bitmap? = null
    // Crop box in fractions of the image size; its edges may lie outside 0..1 by as much as the
    // negative margins set in init.
    private var cropRect = RectF()
    // Drag anchor in normalized coordinates, with the rect edges captured at that moment; -1 in
    // both fields of dragOrigin means no drag has started in this gesture.
    private var dragOrigin = PointF(-1f, -1f)
    private var rectOrigin = PointF(-1f, -1f)
    private var rectEnd = PointF(-1f, -1f)
    private var redColor = Color.RED
    private var greenColor = Color.GREEN
    private var blueColor = Color.BLUE
    private var boundingBoxColor = 0
    // Becomes a length in image pixels once init runs, because it is compared against
    // inverse-mapped touch points.
    private var handleHitRadius = dpToPx(32f)
    private var minCropWidth = dpToPx(32f)
    private var minCropHeight = dpToPx(32f)
    // Normalized limits for the crop edges: left and top must stay at or above the margin, and
    // right and bottom at or below 1 minus it. init makes them negative so the box may extend past
    // the image.
    private var cropMarginX = dpToPx(32f)
    private var cropMarginY = dpToPx(32f)

    // Setting it recomputes the brush widths, because the canvas width of the brush is derived
    // from the view size.
    var viewSize = Size(0, 0)
        set(value) {
            field = value
            updateBrushStyle()
        }

    private val handlePaint = Paint()

    // The mask layer is drawn at alpha 150 of 255, so the image stays visible beneath the tinted
    // mask.
    private val overlayPaint = Paint().apply {
        alpha = 150
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val strokeOutlinePaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val borderPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        strokeWidth = dpToPx(2f)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
    }

    // The dash intervals set here are replaced as soon as updateBrushStyle runs.
    private val dashedPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = dpToPx(2f)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
        pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
    }

    private val boundingBoxPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dpToPx(4f)
    }

    private var cornerHandle: Bitmap? = null
    private var verticalHandle: Bitmap? = null
    private var horizontalHandle: Bitmap? = null

    // Builds a request from every recorded stroke plus the crop box and hands it to
    // resultListener. Erase strokes go to the removal list and the rest to the mask list; the
    // outer point lists are new, but the inner point pairs are the ones the strokes hold.
    private fun emitSegmentation() {
        val maskPaths = ArrayList<InteractiveSegmentationPath>()
        val removalPaths = ArrayList<InteractiveSegmentationPath>()

        // The width is image pixels over view pixels: a stroke of 30 view pixels made at scale 1.5
        // is 20 image pixels, and with a 1080 wide view it is sent as about 0.0185.
        for (s in strokes) {
            // Scaled stroke width, relative to the view width
            val width = s.scaledWidth() / viewSize.width
            if (s.isClear) {
                val points = ArrayList<ArrayList<Float>>()
                points.addAll(s.points)
                removalPaths.add(InteractiveSegmentationPath(width, points))
            } else {
                val points = ArrayList<ArrayList<Float>>()
                points.addAll(s.points)
                maskPaths.add(InteractiveSegmentationPath(width, points))
            }
        }

        // Top and left are raised to 0 and height and width capped at 1, because the negative
        // margins let the box pass the image edge; cropRect (0.1, 0.2, 0.9, 0.8) as left, top,
        // right, bottom gives [0.2, 0.1, 0.6, 0.8].
        val boundingBox = arrayListOf(cropRect.top.coerceAtLeast(0f), cropRect.left.coerceAtLeast(0f), (cropRect.bottom - cropRect.top).coerceAtMost(1f), (cropRect.right - cropRect.left).coerceAtMost(1f)) // top, left, height and width
        val resultData = InteractiveSegmentationData(sessionId, boundingBox, maskPaths, removalPaths, fullResolution)

        // The state switches to WAITING_SERVER before the listener runs, so onTouchEvent drops
        // input from here until onDataReceived sets EDITING_MASK.
        updateEditState(EditingState.WAITING_SERVER)
        resultListener?.invoke(resultData)
    }

    private fun updateEditState(state: EditingState) {
        editState = state
        stateListener?.invoke(state)
        repaintListener?.invoke()
    }

    // Recomputes the paint widths from the current brush and view size and caches whether the
    // brush erases; setBrush and the viewSize setter call it.
    private fun updateBrushStyle() {
        val strokeWidth = brushSize.getWidthForCanvas(viewSize)
        erasing = brushState == DrawMode.ERASING
        strokePaint.strokeWidth = strokeWidth
        // For any non-zero brush width w, both intervals reduce to 2π·w / (w/2) · 0.5 = 2π, about
        // 6.28 pixels.
        dashedPaint.pathEffect = DashPathEffect(
            floatArrayOf(
                (2 * Math.PI * strokeWidth / (strokeWidth / 2)).toFloat() * 0.5f,
                (2 * Math.PI * strokeWidth / (strokeWidth / 2)).toFloat() * 0.5f
            ), 0f
        )
        // The border and dash of the outline circle use the brush's base width, not the
        // canvas-scaled stroke width.
        borderPaint.strokeWidth = brushSize.baseWidth * 1.0f
        dashedPaint.strokeWidth = brushSize.baseWidth * 1.0f
    }
    // Paints the image, the mask and the stroke overlay through the current transform, then the
    // brush outline and the crop box in view space. Both layers are reallocated at the concept's
    // source size on every call, so the mask bitmap is recopied each frame.
    fun draw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)

        // Until init has finished loading, only a blank frame is drawn.
        if (imageBitmap == null || maskSource == null) {
            val paint = Paint()
            paint.color = Color.WHITE
            canvas.drawRect(0f, 0f, 100f, 100f, paint)
            return
        }

        // While several fingers are down or the helper is busy, strokes are skipped and the image
        // is shown cut out by the mask instead of under a tinted overlay.
        val drawMerged = multiTouch || isBusy

        // Copy of the current view transform
        val drawMatrix = Matrix()
        drawMatrix.postConcat(transform)

        val c = concept
        if (c == null) {
            Timber.e("Concept is null")
            return
        }

        maskLayer = Bitmap.createBitmap(c.sourceSize.width, c.sourceSize.height, Bitmap.Config.ARGB_8888)
        overlayLayer = Bitmap.createBitmap(c.sourceSize.width, c.sourceSize.height, Bitmap.Config.ARGB_8888)
        val maskCanvas = Canvas()
        maskCanvas.setBitmap(maskLayer)
        if (maskSource != null) {
            maskCanvas.drawBitmap(maskSource!!, 0f, 0f, null)
        }

        val colorCanvas = Canvas()
        colorCanvas.setBitmap(overlayLayer)
        drawCanvas = colorCanvas

        if (!drawMerged) {
            for (s in ArrayList(strokes)) {
                // Strokes live in image pixels on the overlay, so each is drawn at its recorded
                // width divided by the zoom at recording time; red marks erase strokes and green
                // marks keep strokes.
                strokeOutlinePaint.strokeWidth = s.scaledWidth()
                val path = Path()
                path.addPath(s.path)
                strokeOutlinePaint.color = if (s.isClear) redColor else greenColor
                drawCanvas.drawPath(path, strokeOutlinePaint)
                strokeOutlinePaint.color = Color.WHITE
            }

            // Draw the current path
            if (!multiTouch) {
                // The live stroke uses the current brush width divided by the current zoom: a 40
                // pixel brush at scale 2 draws 20 image pixels, which shows as 40 on screen after
                // drawMatrix.
                val strokeWidth = brushSize.getWidthForCanvas(viewSize)
                val path = Path()
                path.addPath(currentPath)
                val strokePaint = Paint(strokePaint)
                strokePaint.strokeWidth = strokeWidth / drawMatrix.getScale()
                strokePaint.color = if (erasing) redColor else greenColor
                drawCanvas.drawPath(path, strokePaint)
            }
        }

        // DST_IN keeps what is already drawn only where the mask layer is opaque. The overlay
        // paint instead blends the tinted mask over the image.
        val paint = if (drawMerged) {
            Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
        } else {
            overlayPaint
        }

        // Order matters: the image comes first, then the mask is composited onto it, then the
        // stroke overlay, all mapped by the same matrix.
        imageBitmap?.let { canvas.drawBitmap(it, drawMatrix, null) }
        maskLayer?.let { canvas.drawBitmap(it, drawMatrix, paint) }
        overlayLayer?.let { canvas.drawBitmap(it, drawMatrix, Paint()) }

        // Brush outline at the last touch point
        if (lastX >= 0f && lastY >= 0f && !multiTouch) {
            // The point is stored in image pixels and mapped back to view space, while the radius
            // stays in view pixels, so the outline keeps the brush's on-screen size at any zoom.
            val drawPoint = floatArrayOf(lastX, lastY)
            drawMatrix.mapPoints(drawPoint)

            canvas.drawCircle(drawPoint[0], drawPoint[1], brushSize.getWidthForCanvas(viewSize) / 2f, borderPaint)
            canvas.drawCircle(drawPoint[0], drawPoint[1], brushSize.getWidthForCanvas(viewSize) / 2f, dashedPaint)
        }

        c.sourceSize.let { sourceSize ->
            val cropCorners = cropRect.getTransformedCorners(drawMatrix, sourceSize.width, sourceSize.height)
            val standardPointsValues = cropCorners.map { listOf(it.x, it.y) }.flatten().toFloatArray()

            // The flattened corners are read as top-left, top-right, bottom-right and bottom-left,
            // so the mapped box may be rotated and is drawn as a path rather than a rect.
            val topLeft = PointF(standardPointsValues[0], standardPointsValues[1])
            val topRight = PointF(standardPointsValues[2], standardPointsValues[3])
            val bottomRight = PointF(standardPointsValues[4], standardPointsValues[5])
            val bottomLeft = PointF(standardPointsValues[6], standardPointsValues[7])

            val boxPath = Path()
            boxPath.moveTo(topLeft.x, topLeft.y)
            boxPath.lineTo(topRight.x, topRight.y)
            boxPath.lineTo(bottomRight.x, bottomRight.y)
            boxPath.lineTo(bottomLeft.x, bottomLeft.y)
            boxPath.close()

            boundingBoxPaint.color = boundingBoxColor
            canvas.drawPath(boxPath, boundingBoxPaint)

            // Handles show only in the bounding box phase; corner bitmaps are centred on the
            // corners without rotation, and the edge bitmaps are centred on the edge midpoints.
            if (editState == EditingState.EDITING_BOUNDING_BOX) {
                // Compute the rotation in degrees from the drawMatrix
                val rotation = -drawMatrix.getRotationDegrees().toFloat()

                cornerHandle?.let {
                    canvas.drawBitmap(it, topLeft.x - it.width / 2, topLeft.y - it.height / 2, handlePaint)
                    canvas.drawBitmap(it, topRight.x - it.width / 2, topRight.y - it.height / 2, handlePaint)
                    canvas.drawBitmap(it, bottomLeft.x - it.width / 2, bottomLeft.y - it.height / 2, handlePaint)
                    canvas.drawBitmap(it, bottomRight.x - it.width / 2, bottomRight.y - it.height / 2, handlePaint)
                }

                verticalHandle?.let {
                    val leftCenterX = (topLeft.x + bottomLeft.x) / 2
                    val leftCenterY = (topLeft.y + bottomLeft.y) / 2
                    // Rotates the canvas about the handle centre for one bitmap, then rotates it
                    // straight back so later draws keep the unrotated canvas.
                    canvas.rotate(rotation, leftCenterX, leftCenterY)
                    canvas.drawBitmap(it, leftCenterX - it.width / 2, leftCenterY - it.height / 2, handlePaint)
                    canvas.rotate(-rotation, leftCenterX, leftCenterY)

                    val rightCenterX = (topRight.x + bottomRight.x) / 2
                    val rightCenterY = (topRight.y + bottomRight.y) / 2
                    canvas.rotate(rotation, rightCenterX, rightCenterY)
                    canvas.drawBitmap(it, rightCenterX - it.width / 2, rightCenterY - it.height / 2, handlePaint)
                    canvas.rotate(-rotation, rightCenterX, rightCenterY)
                }

                horizontalHandle?.let {
                    val topCenterX = (topLeft.x + topRight.x) / 2
                    val topCenterY = (topLeft.y + topRight.y) / 2
                    canvas.rotate(rotation, topCenterX, topCenterY)
                    canvas.drawBitmap(it, topCenterX - it.width / 2, topCenterY - it.height / 2, handlePaint)
                    canvas.rotate(-rotation, topCenterX, topCenterY)

                    val bottomCenterX = (bottomLeft.x + bottomRight.x) / 2
                    val bottomCenterY = (bottomLeft.y + bottomRight.y) / 2
                    canvas.rotate(rotation, bottomCenterX, bottomCenterY)
                    canvas.drawBitmap(it, bottomCenterX - it.width / 2, bottomCenterY - it.height / 2, handlePaint)
                    canvas.rotate(-rotation, bottomCenterX, bottomCenterY)
                }
            }
        }
    }

    // The bitmaps are loaded on a background coroutine. State reset, listeners and the state
    // change run on Main once loading finishes. viewSize must be set before this call,
    // because the handle sizes and the fit matrix come from it.
    fun init(context: Context, concept: Concept?, onComplete: (() -> Unit)?) {
        // GlobalScope.launch without a dispatcher uses Dispatchers.Default, so the bitmap loading
        // stays off the main thread.
        GlobalScope.launch {
            AppSession.ensureInitialized()
            val loadedImage = concept?.imageBitmap()
            val loadedTint = concept?.maskBitmap()
            // The raw mask is kept as tintSource, and a blue-tinted copy becomes maskSource, which
            // is the layer that draw composites.
            val loadedMask = loadedTint?.tintBitmap(Color.valueOf(context.getColor(R.color.edit_mask_blue)))
            // Every field is written in one block on Main, so draw and onTouchEvent, when they run
            // on Main, never see a half-reset state.
            launch(Dispatchers.Main) {
            this@EditMaskInteractiveHelper.apply {
                this@EditMaskInteractiveHelper.concept = concept
                conceptSourceSize = concept?.sourceSize ?: Size(1, 1)
                lastX = -1f
                lastY = -1f
                imageBitmap = null
                tintSource = null
                maskSource = null
                maskLayer = null
                overlayLayer = null
                currentPath.reset()
                currentPoints.clear()
                strokes.clear()
                // Without a concept, the transform stays identity.
                transform = Matrix()
                this@EditMaskInteractiveHelper.concept?.let {
                    transform = it.createFitMatrix(viewSize, false, true)
                }
                fullResolution = false
                sessionId = UUID.randomUUID().toString()
                isBusy = false
                boundingBoxColor = context.getColor(R.color.colorPrimary)
                redColor = context.getColor(R.color.edit_mask_red)
                greenColor = context.getColor(R.color.edit_mask_green)
                blueColor = context.getColor(R.color.edit_mask_blue)

                // Handle bitmaps scale with the view through integer division: a 1080 pixel wide
                // view gives 67 pixel corners and 67 by 134 edge handles.
                val cornerSize = (viewSize.width / 16)

                // Get the resources and load drawables
                cornerHandle = context.getDrawable(R.drawable.interactive_segmentation_corner_shape)?.toBitmap(cornerSize, cornerSize)
                verticalHandle = context.getDrawable(R.drawable.interactive_segmentation_center_vertical_shape)?.toBitmap(cornerSize, cornerSize * 2)
                horizontalHandle = context.getDrawable(R.drawable.interactive_segmentation_center_horizontal_shape)?.toBitmap(cornerSize * 2, cornerSize)

                // The hit radius reuses the handle size in pixels, but onTouchEvent compares it
                // against image coordinates.
                handleHitRadius = cornerSize.toFloat()

                // The minimum crop side is four handle sizes, taken as a fraction of the source:
                // 67 × 4 = 268 pixels over a 2000 pixel wide source gives 0.134.
                val minCropSize = (cornerSize * 2.0f) * 2f
                minCropWidth = minCropSize / conceptSourceSize.width
                minCropHeight = minCropSize / conceptSourceSize.height

                // Margins are negative fractions that let the crop box extend past the image edge:
                // if dpToPx(512f) gave 1536 and the source were 2000 wide, the left edge could
                // reach -0.768 and the right edge 1.768.
                cropMarginX = -dpToPx(16f * 32f) / conceptSourceSize.width
                cropMarginY = -dpToPx(16f * 32f) / conceptSourceSize.height
                // The concept's pixelBox is the starting crop when present; otherwise the box is
                // inset 10% on every side.
                cropRect = this.concept?.pixelBox ?: RectF(0.1f, 0.1f, 0.9f, 0.9f)
                imageBitmap = loadedImage
                tintSource = loadedTint
                maskSource = loadedMask

                // Listeners run only after every field is set: observers first hear that there are
                // no strokes and that the phase is the bounding box, then onComplete runs, then a
                // repaint.
                run {
                    hasStrokesListener?.invoke(false)
                    updateEditState(EditingState.EDITING_BOUNDING_BOX)
                    dragHandle = DragHandle.UNKNOWN
                    onComplete?.invoke()
                    repaintListener?.invoke()
                }
            }
            }
        }
    }

    // Takes a new segmentation result. concept and fullResolution are set at once on the calling
    // thread, the bitmaps load in the background, and EDITING_MASK is restored on Main, which
    // re-enables touch input.
    fun onDataReceived(concept: Concept, fullRes: Boolean) {
        this.concept = concept
        fullResolution = fullRes

        GlobalScope.launch {
            this@EditMaskInteractiveHelper.apply {
                imageBitmap = concept.imageBitmap()
                tintSource = concept.maskBitmap()
                // The tint uses blueColor as read in init, so before init has run the mask is
                // tinted with plain Color.BLUE.
                maskSource = tintSource?.tintBitmap(Color.valueOf(blueColor))
                maskLayer = null

                launch(Dispatchers.Main) {
                    updateEditState(EditingState.EDITING_MASK)
                    repaintListener?.invoke()
                }
            }
        }
    }

    // Handles one touch event for the current phase and returns the scaled view point while mask
    // editing, else null. The event is multiplied by scale and then mapped to image pixels by the
    // inverse transform before any use.
    fun onTouchEvent(motionEvent: MotionEvent, scale: Float, pointerCount: Int) : Point? {
        // While a request is pending or the host marked the helper busy, every event is dropped
        // and the gesture state is left untouched.
        if(editState == EditingState.WAITING_SERVER || isBusy)
            return null

        if (pointerCount > 1) {
            multiTouch = true
        }
        if (multiTouch && motionEvent.action == MotionEvent.ACTION_MOVE) {
            return null
        }

        val x = motionEvent.x * scale
        val y = motionEvent.y * scale
        val transformedPoint = Point(x.toInt(), y.toInt())
        val newMatrix = Matrix()
        val drawMatrix = Matrix().apply {
            postConcat(transform)
        }

        // Get image coordinates
        val pos = floatArrayOf(x, y)
        newMatrix.apply {
            // If the transform cannot be inverted, pos keeps the scaled view coordinates and the
            // gesture continues with them.
            if (drawMatrix.invert(this)) {
                mapPoints(pos)
            } else {
                Timber.e("Could not invert matrix")
            }
        }
        val realX = pos[0]
        val realY = pos[1]

        // The hit test runs on the first event of a gesture, against the crop box in image pixels
        // derived from imageSize. Columns are tested left, then right, then the inner span, so
        // near a corner the corner handle wins.
        if (dragHandle == DragHandle.UNKNOWN) {
            val width = concept?.imageSize?.width ?: 0
            val height = concept?.imageSize?.height ?: 0

            val left = cropRect.left * width
            val top = cropRect.top * height
            val right = cropRect.right * width
            val bottom = cropRect.bottom * height

            dragHandle = when {
                // For left 100, top 100, bottom 500 and radius 67, a touch at (120, 310) misses
                // the top band 33..167 and the bottom band 433..567 but falls in the middle band
                // 233..367, giving LEFT.
                realX in left - handleHitRadius..left + handleHitRadius -> {
                    when {
                        realY in top - handleHitRadius..top + handleHitRadius -> DragHandle.TOP_LEFT
                        realY in bottom - handleHitRadius..bottom + handleHitRadius -> DragHandle.BOTTOM_LEFT
                        realY in (top + (bottom - top) / 2) - handleHitRadius..(top + (bottom - top) / 2) + handleHitRadius -> DragHandle.LEFT
                        else -> DragHandle.NONE
                    }
                }
                realX in right - handleHitRadius..right + handleHitRadius -> {
                    when {
                        realY in top - handleHitRadius..top + handleHitRadius -> DragHandle.TOP_RIGHT
                        realY in bottom - handleHitRadius..bottom + handleHitRadius -> DragHandle.BOTTOM_RIGHT
                        realY in (top + (bottom - top) / 2) - handleHitRadius..(top + (bottom - top) / 2) + handleHitRadius -> DragHandle.RIGHT
                        else -> DragHandle.NONE
                    }
                }
                realX in left + handleHitRadius..right - handleHitRadius -> {
                    when {
                        realY in top - handleHitRadius..top + handleHitRadius -> DragHandle.TOP
                        // A touch inside the box but clear of every edge band drags the whole box.
                        realY in top + handleHitRadius..bottom - handleHitRadius -> DragHandle.CENTER
                        realY in bottom - handleHitRadius..bottom + handleHitRadius -> DragHandle.BOTTOM
                        else -> DragHandle.NONE
                    }
                }
                else -> DragHandle.NONE
            }
        }

        when (motionEvent.action) {
            MotionEvent.ACTION_MOVE -> {
                if (editState == EditingState.EDITING_MASK) {
                    // The first move starts the path at the touch point, so the first quadTo has
                    // zero length.
                    if (firstPoint) {
                        currentPath.reset()
                        currentPoints.clear()
                        currentPath.moveTo(realX, realY)
                        lastX = realX
                        lastY = realY
                        firstPoint = false
                    }
                    // Smooths the line: the previous sample is the control point, and the curve
                    // ends halfway to the new sample.
                    currentPath.quadTo(lastX, lastY, (realX + lastX) / 2, (realY + lastY) / 2)
                    lastX = realX
                    lastY = realY
                    // Points are normalized by sourceSize, while the crop hit test uses imageSize.
                    currentPoints.add(arrayListOf(realY / conceptSourceSize.height, realX / conceptSourceSize.width))
                } else if (editState == EditingState.EDITING_BOUNDING_BOX) {
                    // Only a handle hit moves the box; a miss (NONE) leaves it in place for the
                    // rest of the gesture.
                    if (dragHandle != DragHandle.NONE && dragHandle != DragHandle.UNKNOWN) {
                        // Normalized image coordinates
                        val width = concept?.imageSize?.width ?: return null
                        val height = concept?.imageSize?.height ?: return null
                        val previousRect = cropRect
                        val currentX = realX / width
                        val currentY = realY / height
                        // The first move fixes the anchor and the starting rect. Later moves are
                        // measured from that anchor rather than from the previous event, so a
                        // rejected step does not build up drift.
                        if (dragOrigin.x == -1f && dragOrigin.y == -1f) {
                            dragOrigin = PointF(currentX, currentY)
                            rectOrigin = PointF(previousRect.left, previousRect.top)
                            rectEnd = PointF(previousRect.right, previousRect.bottom)
                        }
                        // A left edge that started at 0.2, with the drag begun at x 0.5 and now at
                        // 0.55, gives nextLeft 0.25.
                        val nextLeft = rectOrigin.x + (currentX - dragOrigin.x)
                        val nextTop = rectOrigin.y + (currentY - dragOrigin.y)
                        val nextRight = rectEnd.x + (currentX - dragOrigin.x)
                        val nextBottom = rectEnd.y + (currentY - dragOrigin.y)
                        // Clamp the next rect to the minimum size and the allowed margins
                        val nextRect = when (dragHandle) {
                            DragHandle.TOP_LEFT -> {
                                // Each edge is checked on its own. It moves only if the box stays
                                // wider or taller than the minimum against the previous rect and
                                // inside the margin; otherwise that edge keeps its old value while
                                // the other axis may still move.
                                val left = if (nextLeft + minCropWidth < previousRect.right && nextLeft >= cropMarginX) nextLeft else previousRect.left
                                val top = if (nextTop + minCropHeight < previousRect.bottom && nextTop >= cropMarginY) nextTop else previousRect.top
                                RectF(left, top, previousRect.right, previousRect.bottom)
                            }
                            DragHandle.TOP_RIGHT -> {
                                val right = if (nextRight - minCropWidth > previousRect.left && nextRight <= 1 - cropMarginX) nextRight else previousRect.right
                                val top = if (nextTop + minCropHeight < previousRect.bottom && nextTop >= cropMarginY) nextTop else previousRect.top
                                RectF(previousRect.left, top, right, previousRect.bottom)
                            }
                            DragHandle.BOTTOM_LEFT -> {
                                val left = if (nextLeft + minCropWidth < previousRect.right && nextLeft >= cropMarginX) nextLeft else previousRect.left
                                val bottom = if (nextBottom - minCropHeight > previousRect.top && nextBottom <= 1 - cropMarginY) nextBottom else previousRect.bottom
                                RectF(left, previousRect.top, previousRect.right, bottom)
                            }
                            DragHandle.BOTTOM_RIGHT -> {
                                val right = if (nextRight - minCropWidth > previousRect.left && nextRight <= 1 - cropMarginX) nextRight else previousRect.right
                                val bottom = if (nextBottom - minCropHeight > previousRect.top && nextBottom <= 1 - cropMarginY) nextBottom else previousRect.bottom
                                RectF(previousRect.left, previousRect.top, right, bottom)
                            }
                            DragHandle.TOP -> {
                                val top = if (nextTop + minCropHeight < previousRect.bottom && nextTop >= cropMarginY) nextTop else previousRect.top
                                RectF(previousRect.left, top, previousRect.right, previousRect.bottom)
                            }
                            DragHandle.BOTTOM -> {
                                val bottom = if (nextBottom - minCropHeight > previousRect.top && nextBottom <= 1 - cropMarginY) nextBottom else previousRect.bottom
                                RectF(previousRect.left, previousRect.top, previousRect.right, bottom)
                            }
                            DragHandle.LEFT -> {
                                val left = if (nextLeft + minCropWidth < previousRect.right && nextLeft >= cropMarginX) nextLeft else previousRect.left
                                RectF(left, previousRect.top, previousRect.right, previousRect.bottom)
                            }
                            DragHandle.RIGHT -> {
                                val right = if (nextRight - minCropWidth > previousRect.left && nextRight <= 1 - cropMarginX) nextRight else previousRect.right
                                RectF(previousRect.left, previousRect.top, right, previousRect.bottom)
                            }
                            // Moving the whole box is all or nothing: if any edge would cross a
                            // margin, the event is dropped and the method returns null at once.
                            DragHandle.CENTER -> if (nextLeft >= cropMarginX && nextRight <= 1 - cropMarginX && nextTop >= cropMarginY && nextBottom <= 1 - cropMarginY) RectF(nextLeft, nextTop, nextRight, nextBottom) else return null
                            else -> return null
                        }
                        cropRect = nextRect
                    }
                }
            }

            // Ends the gesture in either phase.
            MotionEvent.ACTION_UP -> {
                if (editState == EditingState.EDITING_MASK) {
                    val pathLength = PathMeasure(currentPath, false).length
                    // A stroke is kept only if its path has length and no second finger touched
                    // during it. It stores the paint width and zoom of that moment, so draw and
                    // emitSegmentation can convert to image pixels later.
                    if (pathLength > 0f && !multiTouch) {
                        strokes.add(Stroke(
                            lineWidth = strokePaint.strokeWidth, path = Path().apply { addPath(currentPath) }, isClear = erasing, scale = drawMatrix.getScale(), points = ArrayList<ArrayList<Float>>().apply { addAll(currentPoints) }
                        ))
                        hasStrokesListener?.invoke(strokes.isNotEmpty())
                    }

                    // A request is sent only for more than two samples; this is checked apart from
                    // the path length, so an unkept zero-length stroke can still trigger one.
                    if (currentPoints.size > 2 && !multiTouch) {
                        emitSegmentation()
                    }
                }
                // Gesture state is cleared only after the stroke is stored, because Stroke takes
                // copies of the path and points.
                multiTouch = false
                firstPoint = true
                currentPath.reset()
                currentPoints.clear()
                lastX = -1f
                lastY = -1f
                dragOrigin = PointF(-1f, -1f)
                rectOrigin = PointF(-1f, -1f)
                rectEnd = PointF(-1f, -1f)
                dragHandle = DragHandle.UNKNOWN
            }
        }

        // After a stroke triggers a request, the phase is already WAITING_SERVER, so that
        // ACTION_UP returns null.
        return if (editState == EditingState.EDITING_MASK) {
            transformedPoint
        } else {
            null
        }
    }

    // Drops every stroke and returns to the bounding box phase without sending a request.
    fun resetSelection() {
        strokes.clear()
        updateEditState(EditingState.EDITING_BOUNDING_BOX)
        repaintListener?.invoke()
    }

    // Removes the newest stroke and sends a fresh request with the rest, even when none remain;
    // with no strokes, removeLast throws NoSuchElementException.
    fun undo() {
        strokes.removeLast()
        hasStrokesListener?.invoke(strokes.isNotEmpty())
        emitSegmentation()
    }

    // Affects only later strokes; recorded strokes keep their own width and erase flag.
    fun setBrush(brushState: DrawMode, brushSize: StrokeThickness) {
        this.brushState = brushState
        this.brushSize = brushSize
        updateBrushStyle()
    }

    // A busy helper ignores touches and draws the merged cut-out preview until the flag is
    // cleared.
    fun updateBusyState(busy: Boolean) {
        isBusy = busy
        repaintListener?.invoke()
    }

    // Enters mask editing and at once sends a request with the current box and strokes, which
    // moves the phase on to WAITING_SERVER until onDataReceived answers.
    fun startMaskEditing() {
        updateEditState(EditingState.EDITING_MASK)
        emitSegmentation()
        repaintListener?.invoke()
    }

    // One finished stroke: its path and points in image space, its width in view pixels, the zoom
    // when it was drawn, and whether it erases.
    private data class Stroke(
        val lineWidth: Float,
        val path: Path,
        val isClear: Boolean,
        val scale: Float,
        val points: ArrayList<ArrayList<Float>>
    ) {
        /**
         * Converts the recorded width to image pixels: 30 pixels at scale 1.5 is 20.
         */
        fun scaledWidth(factor: Float = 1f) = (lineWidth * factor) / scale
    }

    // EDITING_BOUNDING_BOX is the initial value. startMaskEditing and every request lead to
    // WAITING_SERVER, onDataReceived leads to EDITING_MASK, and resetSelection or init return to
    // EDITING_BOUNDING_BOX.
    enum class EditingState {
        EDITING_MASK,
        EDITING_BOUNDING_BOX,
        WAITING_SERVER,
    }

    // UNKNOWN and NONE are not handles: UNKNOWN means the gesture has not been hit tested yet, and
    // NONE means it missed.
    enum class DragHandle {
        UNKNOWN,
        NONE,
        TOP_LEFT, TOP, TOP_RIGHT,
        LEFT,  RIGHT,
        BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT,
        CENTER
    }
}

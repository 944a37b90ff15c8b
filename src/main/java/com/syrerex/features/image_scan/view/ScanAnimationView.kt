/*
 * Shows a picture inside a padded area and sweeps a glowing horizontal line over it. The line
 * bounces up and down while the picture is scanned, and once cut-out masks are ready it makes one
 * last pass that erases the background behind it before calling finishCallback. bindLifecycle has
 * to run first, because setSource, prepareMasks and startEndAnimation only do their bitmap work in
 * coroutines on the bound lifecycle's scope. setSource stores a downscaled copy and records
 * downscaleFactor, which prepareMasks reuses so every derived bitmap matches that size. A private
 * state value picks what onDraw paints, runScanAnimation chains one-second sweeps through its end
 * listener, and onAnimationUpdate moves the line and rewrites bitmaps each frame.
 */
package com.syrerex.features.image_scan.view

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.PathInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.coroutineScope
import app.imageutil.dpToPx
import app.imageutil.roundCorners
import app.imageutil.scaleBitmap
import app.imageutil.tintBitmap
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.effects.ValueRange as MappableRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Color.valueOf, used in prepareMasks, needs API level 26; this annotation stops Lint from
 * reporting it.
 */
@SuppressLint("NewApi")
class ScanAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    View(context, attrs), LifecycleObserver {

    /**
     * The value picks what onDraw paints and whether onAnimationUpdate edits bitmaps; setSource
     * puts it back to NONE and runScanAnimation moves SCANNING to REMOVING_BACKGROUND.
     */
    enum class State { NONE, SCANNING, DISPLAYING_BACKGROUND_OVERLAY, REMOVING_BACKGROUND }
    /**
     * Flipped after each sweep that ends outside REMOVING_BACKGROUND; it also decides which band
     * of the background gets erased.
     */
    enum class Direction { GOING_UP, GOING_DOWN }

    private val accentColor: Int = ContextCompat.getColor(context, R.color.colorPrimary)
    private val bitmapPaint = Paint()

    private val glowPaint = Paint().apply {
        color = accentColor
        style = Paint.Style.FILL
        isAntiAlias = true
        val shadowColor = ColorUtils.setAlphaComponent(accentColor, 100) // Semi-transparent shadow
        setShadowLayer(2f.dpToPx(), 0f, 0f, shadowColor)
    }

    /**
     * The SRC_IN colour filter turns every drawn pixel into the accent colour while keeping that
     * pixel's alpha, and alpha 128 then draws the result at about half opacity.
     */
    private val overlayPaint = Paint().apply {
        color = accentColor
        alpha = 128
        val filter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        colorFilter = filter
    }

    /**
     * Drawing with CLEAR sets the covered pixels to fully transparent; onAnimationUpdate uses it
     * to erase bands of bitmaps.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Passed to roundCorners for every bitmap built here, so they all get the same corners.
     */
    private val blurRadius = 4f.dpToPx()
    /**
     * Inset in pixels on each side of dstRect, and also the offset the scan line is mapped into at
     * the top and bottom.
     */
    private val padding = 4.dpToPx()

    private val scanLineHeight = 4f.dpToPx()
    private val cornerRadius = 2f.dpToPx()
    private val scanLineMargin = 2f.dpToPx()

    /**
     * Read when a sweep starts to decide whether it becomes the erasing sweep.
     */
    private var maskReady = false
    /**
     * Null until bindLifecycle runs; every scope?.launch is skipped while it is null.
     */
    private var scope: LifecycleCoroutineScope? = null
    private var scanAnimator: ValueAnimator? = null

    private var state = State.NONE
    private var direction = Direction.GOING_DOWN

    /**
     * Called when the erasing sweep ends; if it is null, that sweep simply ends.
     */
    var finishCallback: (() -> Unit)? = null
    /**
     * A var named finishCallback already produces a JVM setter called setFinishCallback, so
     * without the JvmName this function would clash with it.
     */
    @JvmName("finishWith") fun setFinishCallback(callback: () -> Unit) { finishCallback = callback } // the form the scan screen calls

    private var sourceBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null
    private var maskedBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null

    /**
     * Built while width is still 0; onSizeChanged and every animation frame replace it.
     */
    private var scanRect: RectF = RectF(0f, 10f, width.toFloat(), 15f)
    private var srcRect: Rect = Rect(0, 0, 0, 0)
    private var dstRect: Rect = Rect(0, 0, 0, 0)
    /**
     * Ratio of the original source width to the drawn width, written by setSource and reused by
     * prepareMasks.
     */
    private var downscaleFactor = 1f

    /**
     * The sweep is stopped and the state cleared at once, but the scaled bitmap arrives later in a
     * coroutine, so onSizeChanged may still find sourceBitmap null and startScanning then has to
     * start the scan.
     */
    fun setSource(bitmap: Bitmap, resultMaxSide: Float) {
        stopScanAnimation()
        state = State.NONE
        maskReady = false
        scope?.launch(Dispatchers.Main) {
            val maxSide = resultMaxSide.coerceAtMost(640f)
            // The scale comes from the width alone: a 1920×1080 bitmap with resultMaxSide 1000
            // gives maxSide 640, factor 3 and a 640×360 copy.
            downscaleFactor = bitmap.width / maxSide
            val scaledSource = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width / downscaleFactor).toInt(),
                (bitmap.height / downscaleFactor).toInt(),
                false
            )
            sourceBitmap = scaledSource.roundCorners(blurRadius)
            // srcRect covers the whole scaled bitmap, so onDraw stretches all of it into dstRect.
            sourceBitmap?.let { srcRect = Rect(0, 0, it.width, it.height) }
        }
    }

    /**
     * Relies on setSource having set downscaleFactor; before that the factor is 1 and source and
     * mask are not shrunk.
     */
    fun prepareMasks(source: Bitmap, mask: Bitmap) {
        scope?.launch(Dispatchers.Main) {
            val maskScaleFactor = (1f / downscaleFactor)
            val scaledSource = source.scaleBitmap(maskScaleFactor)

            sourceBitmap = scaledSource.roundCorners(blurRadius)
            sourceBitmap?.let { source ->
                srcRect = Rect(0, 0, source.width, source.height)
                // backgroundBitmap starts as a copy of the scaled source; onAnimationUpdate erases
                // bands of it during the final sweep.
                backgroundBitmap =
                    Bitmap.createBitmap(source, 0, 0, source.width, source.height).roundCorners(blurRadius)
            }

            val scaledMask = mask.scaleBitmap(maskScaleFactor)
            // Handling of selection for preview mask must be done in this order
            val selectedBitmap =
                Bitmap.createBitmap(scaledMask.width, scaledMask.height, Bitmap.Config.ARGB_8888)
            val selectedCanvas = Canvas(selectedBitmap)
            sourceBitmap?.let { source -> selectedCanvas.drawBitmap(source, 0f, 0f, bitmapPaint) }
            val maskPreviewTint = Color.valueOf(Color.GREEN)
            val coloredMask = scaledMask.tintBitmap(maskPreviewTint)
            val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
            // With DST_IN the source already on the canvas is kept only where the tinted mask has
            // alpha, so the tint colour does not reach previewBitmap, which holds just the
            // selected part of the picture.
            selectedCanvas.drawBitmap(coloredMask, 0f, 0f, paint)
            previewBitmap = selectedBitmap.roundCorners(blurRadius)

            // Removed section
            val tintColor = Color.valueOf(Color.BLACK)
            maskedBitmap = Bitmap.createBitmap(
                selectedBitmap.width,
                selectedBitmap.height,
                Bitmap.Config.ARGB_8888
            )?.let { removedBitmap ->
                val bitmapCanvas = Canvas(removedBitmap)
                bitmapCanvas.drawColor(Color.WHITE)
                val coloredPreview = selectedBitmap.tintBitmap(tintColor)
                val removedPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
                // DST_OUT clears the white wherever the tinted selection has alpha, leaving
                // maskedBitmap white only outside the selection.
                bitmapCanvas.drawBitmap(coloredPreview, 0f, 0f, removedPaint)
                removedBitmap.roundCorners(blurRadius)
            }

            // Removed section with transparency
            val removedBitmap =
                Bitmap.createBitmap(selectedBitmap.width, selectedBitmap.height, Bitmap.Config.ARGB_8888)
            overlayBitmap = removedBitmap.roundCorners(blurRadius)

            // Set last, so a sweep that starts after this sees every bitmap above already
            // assigned; the switch waits for the next sweep to begin.
            maskReady = true
        }
    }

    /**
     * prepareMasks starts its own coroutine, so the masks are ready only after that second
     * coroutine runs.
     */
    fun startEndAnimation(concept: Concept) {
        scope?.launch(Dispatchers.Main) {
            val sourceBitmap = concept.loadSourceBitmap()
            val maskBitmap = concept.loadMaskBitmap()
            prepareMasks(sourceBitmap, maskBitmap)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (state) {
            State.SCANNING -> {
                sourceBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint) }
            }
            // The background being erased is drawn first, then the tinted overlay, then the
            // cut-out preview on top, so the selected subject stays visible while the rest
            // disappears.
            State.REMOVING_BACKGROUND -> {
                backgroundBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint) }
                overlayBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, overlayPaint) }
                previewBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint) }
            }
            State.DISPLAYING_BACKGROUND_OVERLAY -> {
                sourceBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint) }
                overlayBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, overlayPaint) }
                previewBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint) }
            }
            else -> { /** Do nothing **/ }
        }

        // Drawn in every state, NONE included, and after the bitmaps so the line stays on top.
        canvas.drawRoundRect(scanRect, cornerRadius, cornerRadius, glowPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        scanRect = RectF(0f, 0f, width.toFloat(), scanLineHeight)
        // Bitmaps are stretched from srcRect into this rectangle; a 300×500 view with padding 12
        // gives 12,12 to 288,488.
        dstRect = Rect(padding, padding, width - padding, height - padding)

        // A sweep starts here only if the view is larger than 16 dp both ways and a source is
        // already set.
        val sufficientSize = w > 16.dpToPx() && h > 16.dpToPx()
        if (sufficientSize && state == State.NONE && sourceBitmap != null) {
            state = State.SCANNING
            runScanAnimation()
        }
    }

    /**
     * Same start as onSizeChanged without the size check; in any other state, or with no source
     * yet, the call does nothing.
     */
    fun startScanning() {
        if (state == State.NONE && sourceBitmap != null) {
            state = State.SCANNING
            runScanAnimation()
        }
    }

    /**
     * Each call runs one sweep whose end listener starts the next in the opposite direction, so
     * the line bounces until a sweep begins after maskReady; that sweep erases the background and
     * its end calls finishCallback instead.
     */
    private fun runScanAnimation() {
        if (maskReady && state == State.SCANNING) {
            state = State.REMOVING_BACKGROUND
        }
        val (fromValue, toValue) = when (direction) {
            Direction.GOING_UP -> 1f to 0f
            Direction.GOING_DOWN -> 0f to 1f
        }

        // Ease-in-out curve: the line starts and stops slowly and moves fastest mid-sweep.
        val interpolator = PathInterpolator(0.65f, 0f, 0.35f, 1f)

        val animator = ValueAnimator.ofFloat(fromValue, toValue)
        // Kept so stopScanAnimation can cancel the running sweep.
        scanAnimator = animator
        animator.interpolator = interpolator
        animator.duration = 1000
        animator.addUpdateListener(::onAnimationUpdate)

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (state == State.REMOVING_BACKGROUND) {
                    finishCallback?.invoke()
                } else {
                    direction = if (direction == Direction.GOING_DOWN) {
                        Direction.GOING_UP
                    } else {
                        Direction.GOING_DOWN
                    }
                    runScanAnimation()
                }
            }
        })
        animator.start()
    }

    private fun onAnimationUpdate(animator: ValueAnimator) {
        // The value has already passed through the interpolator and runs 0→1 going down or 1→0
        // going up.
        val fraction = animator.animatedValue as Float

        // Map the fraction to the actual height of the view
        val mappedFraction =
            interpolateValue(x = fraction,
                from = MappableRange(0f, .5f, 1f),
                to   = MappableRange(padding.toFloat() / height, .5f, 1 - (padding.toFloat() / height)))

        // 1 - (padding / height) to ensure the end or beginning animation reaches the end/start of the ImageView
        val bitmapHeight = sourceBitmap?.height ?: 0
        // Both edges come from one centre, so the line is scanLineHeight tall around
        // mappedFraction times the view height.
        val startCrop = mappedFraction * height
        val endCrop = mappedFraction * height

        // With height 400, scanLineHeight 12 and scanLineMargin 6, a centre of 200 gives 194 to
        // 206, while a centre of 0 gives top max(-6, 6) = 6 and bottom max(6, 12) = 12.
        val animatedTop = max(startCrop - scanLineHeight / 2, scanLineMargin)
        val animatedBottom = max(endCrop + scanLineHeight / 2, scanLineHeight)

        scanRect =
            RectF(
                cornerRadius,
                min(animatedTop, height - scanLineHeight),
                width - cornerRadius,
                min(animatedBottom, height - scanLineMargin)
            )

        when (state) {
            State.REMOVING_BACKGROUND -> {
                // Bands use source-bitmap rows and the raw fraction: going down at 0.25 with 360
                // rows clears rows 0 to 90; going up the band runs from the current row to the
                // bottom and grows as the value falls.
                val (startTop, endTop) = if (direction == Direction.GOING_DOWN) {
                    0 to (fraction * bitmapHeight).toInt()
                } else {
                    (fraction * bitmapHeight).toInt() to bitmapHeight
                }

                // Create the background image
                backgroundBitmap?.let {

                    // Draw the source image
                    val backgroundCanvas = Canvas(it)
                    // The full source is painted back before the band is cleared, so each frame's
                    // erased area depends only on the current fraction, not on earlier frames.
                    sourceBitmap?.let { bitmap ->
                        backgroundCanvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
                    }

                    // Erase the part of the image the scan line has already passed
                    backgroundCanvas.drawRect(Rect(0, startTop, it.width, endTop), clearPaint)
                }

            }
            State.DISPLAYING_BACKGROUND_OVERLAY -> {

                val (startTop, endTop) = if (direction == Direction.GOING_DOWN) {
                    (fraction * bitmapHeight).toInt() to bitmapHeight
                } else {
                    0 to (fraction * bitmapHeight).toInt()
                }

                // Draw the source image into the background image
                backgroundBitmap?.let {
                    val backgroundCanvas = Canvas(it)
                    sourceBitmap?.let { bitmap ->
                        backgroundCanvas.drawBitmap(bitmap, 0f, 0f, Paint())
                    }
                }

                // Create the overlay image
                maskedBitmap?.let { removedBitmap ->
                    overlayBitmap?.let { overlayBitmap ->

                        // Draw the removed section
                        val backgroundCanvas = Canvas(overlayBitmap)
                        backgroundCanvas.drawBitmap(removedBitmap, 0f, 0f, bitmapPaint)

                        // Erase the part the scan line has not reached yet
                        val srcRect = Rect(0, startTop, removedBitmap.width, endTop)
                        backgroundCanvas.drawRect(srcRect, clearPaint)
                    }
                }

            }
            else -> {}
        }

        // Requests onDraw so the new scanRect and bitmaps appear.
        invalidate()
    }

    private fun stopScanAnimation() {
        // Listeners go first because cancel also reports the animation's end, which would
        // otherwise start a new sweep or call finishCallback.
        scanAnimator?.removeAllListeners()
        scanAnimator?.cancel()
        scanAnimator = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifecycleDestroy() {
        stopScanAnimation()
    }

    fun bindLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        // lifecycle.coroutineScope is cancelled when that lifecycle is destroyed, so pending
        // bitmap work launched here stops with it.
        scope = lifecycle.coroutineScope
    }
}

/*
 * Draws a rounded rectangle with a highlight band that sweeps diagonally across it in a loop. A
 * horizontal four-stop gradient is built from the bounds, and each draw rotates it by a fixed
 * angle and shifts it by the animator's current fraction. Each animator update goes to
 * updateListener. onBoundsChange rebuilds the shader and starts an animator that has not started
 * yet, so startAnimation followed by a bounds change begins the loop, while calling it again keeps
 * a running loop running.
 */
package com.syrerex.shared.ui

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

import androidx.core.graphics.ColorUtils

import kotlin.math.tan

class ShimmerDrawable(
    cornerRadius: Int,
    baseColor: Int? = null,
    highlightColor: Int? = null
) : Drawable() {

    /**
     * Added to every animator startAnimation creates and removed from the old one when it is
     * replaced.
     */
    private val updateListener = DrawableInvalidateListener(this)

    private val paint = Paint()
    private val bounds = RectF()
    private val matrix = Matrix()

    /**
     * Defaults are black at alpha 10 and 20 out of 255, used unless the constructor passes colors.
     */
    private var baseColor = ColorUtils.setAlphaComponent(Color.BLACK, 10)

    private var highlightColor = ColorUtils.setAlphaComponent(Color.BLACK, 20)

    private val angle: Float = 20f
    private val gradientSpread: Float = .5f

    private val gradientColors = IntArray(4)

    private val gradientStops = FloatArray(4)

    private var animator: ValueAnimator? = null

    /**
     * Used as both the x and the y radius of the rounded rectangle.
     */
    private var cornerRadius: Float = cornerRadius.toFloat()

    init {
        paint.isAntiAlias = true

        baseColor?.let { this.baseColor = it }

        highlightColor?.let { this.highlightColor = it }

        // The order base, highlight, highlight, base puts the highlight band in the middle of the
        // gradient.
        gradientColors[0] = this.baseColor
        gradientColors[1] = this.highlightColor

        gradientColors[2] = this.highlightColor
        gradientColors[3] = this.baseColor

        // With spread 0.5 the stops are 0.25, 0.4995, 0.5005 and 0.75: color ramps up to the
        // highlight at the centre and back down, and outside 0.25–0.75 only the base color
        // remains.
        gradientStops[0] = ((1 - gradientSpread) / 2).coerceAtLeast(0f)
        gradientStops[1] = (0.5f - 0.0005f).coerceAtLeast(0f)

        gradientStops[2] = (0.5f + 0.0005f).coerceAtMost(1f)
        gradientStops[3] = ((1 + gradientSpread) / 2).coerceAtMost(1f)
    }

    private fun updateShader() {
        val bounds: Rect = getBounds()

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()

        // Zero-size bounds leave the previous shader, or none, in place rather than building a
        // gradient over no width.
        if (width == 0f || height == 0f) {
            return
        }

        // The gradient runs horizontally over the full width; CLAMP extends the base color past
        // both ends.
        val shader = LinearGradient(
            0F,
            0F,
            width,
            0F,
            gradientColors,
            gradientStops,
            Shader.TileMode.CLAMP
        )

        paint.setShader(shader)
    }

    fun startAnimation() {
        updateShader()

        // The new animator is started here only when the previous one was started. Otherwise
        // onBoundsChange starts it.
        var wasAnimatorStarted = false

        // Cancelling the old animator and removing its listeners keeps it from driving this
        // drawable after it is replaced.
        if (animator != null) {
            wasAnimatorStarted = animator?.isStarted ?: false

            animator?.cancel()
            animator?.removeAllUpdateListeners()
        }

        val animator = ValueAnimator.ofFloat(0f, 1f).also {
            it.interpolator = LinearInterpolator()
            it.repeatMode = ValueAnimator.RESTART
            it.startDelay = 0L
            it.repeatCount = ValueAnimator.INFINITE
            it.duration = 1100L
            it.addUpdateListener(updateListener)
        }

        this.animator = animator

        if (wasAnimatorStarted) {
            animator.start()
        }

        // Requests a redraw so the new shader is used at once.
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val angleRadian = Math.toRadians(angle.toDouble())
        val dy = tan(angleRadian).toFloat()

        // The width is widened by the horizontal run the tilted band covers over the height: at
        // 20° tan is about 0.364, so bounds of 100×50 give about 118.2.
        val shaderWidth = bounds.width() + dy * bounds.height()

        val animatedValue: Float = if (animator != null) animator?.animatedValue as Float else 0f

        // The offset goes from -shaderWidth at fraction 0 to +shaderWidth at fraction 1 and is 0
        // at fraction 0.5; without an animator the band sits at the start of the sweep.
        val translateXFrom = shaderWidth

        val translateXTo = -shaderWidth

        // Sweeps the rotated gradient across the bounds as the animation progresses.
        val translateX = (translateXFrom - translateXTo) * animatedValue + translateXTo

        matrix.reset()

        // Rotation is about the centre of the bounds, and the translation is applied after it, so
        // the shift is along screen x rather than along the gradient axis.
        matrix.setRotate(angle, bounds.width() / 2f, bounds.height() / 2f)
        matrix.postTranslate(translateX, 0F)

        // Moving the gradient through its local matrix avoids rebuilding the shader on every
        // frame.
        paint.shader.setLocalMatrix(matrix)

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        this.bounds.set(bounds)

        updateShader()

        val animator = animator

        // Starting only an animator that has not started means repeated bounds changes do not
        // restart the sweep.
        if (animator != null && !animator.isStarted) {
            animator.start()
        }
    }

    /**
     * Hidden, or no longer shown by its view, the shimmer pauses; shown again, it goes on.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    /**
     * Alpha and color filters are ignored, and the drawable always reports itself as translucent.
     */
    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

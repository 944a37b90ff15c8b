/*
 * Blurs inputImage with the shared native Gaussian kernel in two passes, first at angle 0 and then
 * at PI/2 radians. When radius is above radiusMax, outputImage first shrinks the image by a power
 * of two so that the per-pass radius fits. It then blurs, scales back up and smooths the result
 * with a box blur.
 */
package com.syrerex.photograph.filters

import android.graphics.Matrix
import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph
import com.syrerex.photograph.utils.applying
import kotlin.math.PI

class PGGaussianBlurFilter : PGFilter {
    var inputImage: PGImage? = null
    var radius: Float = 0f
    var clamp: Boolean = false

    private fun blur(input: PGImage, radius: Float): PGImage {
        val blurredHorizontally = pass(input, 0f, radius)
        return pass(blurredHorizontally, (PI / 2).toFloat(), radius)
    }

    /**
     * Each pass takes its output bounds from the native extent function for the given angle and
     * radius. It passes the kernel the negation of clamp as its last argument.
     */
    private fun pass(input: PGImage, angle: Float, radius: Float): PGImage {
        val extent = PGRect(RectF())
        PhotoGraph.pg_gaussian_blur_kernel_extent(extent.wrapped, input.pgextent().wrapped, angle, radius)
        return kernel.apply(extent, arrayListOf(input, angle, radius, !clamp))
    }

    override val outputImage: PGImage?
        get() {
            val inputImage = this.inputImage ?: return null

            // Downscale until the remaining radius fits within radiusMax
            var scale = 1f
            // Example: radius 100 gives scale 2 (radius 50), then scale 4 (radius 25), so the blur
            // runs at quarter size; any radius up to 40 keeps scale 1.
            while (radius / scale > radiusMax) {
                scale *= 2f
            }

            val scaleMatrix = Matrix()
            scaleMatrix.setScale(1f / scale, 1f / scale)

            val scaledDown = inputImage.transformed(scaleMatrix)
            val blurred = blur(scaledDown, radius / scale)

            val upscaleMatrix = Matrix()
            upscaleMatrix.setScale(scale, scale)
            val scaledUp = blurred.transformed(upscaleMatrix)

            // Without downscaling there is no upscale blockiness to hide, so the box blur is
            // skipped.
            if (scale == 1f) {
                return scaledUp
            }

            // With scale 4 the box blur radius is 6.
            return scaledUp.applying(PGBoxBlurFilter()) { it.radius = scale * 1.5f }
        }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_gaussian_blur_kernel)
        val radiusMax = 40f
    }
}

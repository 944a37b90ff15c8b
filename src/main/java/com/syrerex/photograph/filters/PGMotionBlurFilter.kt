/*
 * Applies the native linear blur kernel once along angle, unlike PGGaussianBlurFilter's two
 * passes. It returns null when inputImage is unset.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGMotionBlurFilter : PGFilter {
    var inputImage: PGImage? = null
    var radius: Float = 0f
    var angle: Float = 0f
    var clamp: Boolean = false

    override val outputImage: PGImage? get() {
        val input = inputImage ?: return null
        val extent = PGRect(RectF())
        // The extent depends on angle and radius. The kernel receives input, angle, radius and the
        // negation of clamp in that order.
        PhotoGraph.pg_linear_blur_kernel_extent(extent.wrapped, input.pgextent().wrapped, angle, radius)
        return kernel.apply(extent, arrayListOf(input, angle, radius, !clamp))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_linear_blur_kernel)
    }
}

/*
 * Runs the native hexagonal pixellate kernel on inputImage, or returns null when no input is set.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGHexagonalPixellateFilter : PGFilter {
    var inputImage: PGImage? = null
    var scale: Float = 0f
    var clamp: Boolean = false

    override val outputImage: PGImage? get() {
        val input = inputImage ?: return null
        val extent = PGRect(RectF())
        // The output extent depends on scale. The kernel receives the input, scale and the
        // negation of clamp in that order.
        PhotoGraph.pg_hexagonal_pixellate_kernel_extent(extent.wrapped, input.pgextent().wrapped, scale)
        return kernel.apply(extent, arrayListOf(input, scale, !clamp))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_hexagonal_pixellate_kernel)
    }
}

/*
 * Applies the native highlights and shadows kernel to inputImage, returning null when it is unset.
 * The output bounds come from the matching native extent function, which depends only on the input
 * extent.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGHighlightsShadowsFilter : PGFilter {
    var inputImage: PGImage? = null
    var highlights: Float = 0f
    var shadows: Float = 0f

    override val outputImage get() = inputImage?.let { input ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_highlights_shadows_kernel_extent(extent.wrapped, input.pgextent().wrapped)
        // The two amounts are passed positionally after the input, highlights first.
        kernel.apply(extent, arrayListOf(input, highlights, shadows))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_highlights_shadows_kernel)
    }
}

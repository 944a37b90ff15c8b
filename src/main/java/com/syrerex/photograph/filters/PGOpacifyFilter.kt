/*
 * Returns null without inputImage. Otherwise it applies the native opacify kernel, with no extra
 * parameters, over bounds that the native opacify extent function computes.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGOpacifyFilter : PGFilter {
    var inputImage: PGImage? = null

    override val outputImage get() = inputImage?.let { input ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_opacify_kernel_extent(extent.wrapped, input.pgextent().wrapped)
        kernel.apply(extent, arrayListOf(input))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_opacify_kernel)
    }
}

/*
 * Returns null without inputImage. Otherwise it applies the native linear-to-sRGB kernel, with
 * bounds from pg_srgb_kernel_extent, the same extent function PGSRGBToLinearFilter uses.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGLinearToSRGBFilter : PGFilter {
    var inputImage: PGImage? = null

    override val outputImage get() = inputImage?.let { input ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_srgb_kernel_extent(extent.wrapped, input.pgextent().wrapped)
        kernel.apply(extent, arrayListOf(input))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_linear_to_srgb_kernel)
    }
}

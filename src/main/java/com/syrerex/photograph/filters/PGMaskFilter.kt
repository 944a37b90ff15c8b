/*
 * Combines inputImage with maskImage through the native mask kernel.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGMaskFilter : PGFilter {
    var inputImage: PGImage? = null
    var maskImage: PGImage? = null

    /**
     * Yields null if either image is missing. The output bounds are computed from both extents,
     * and the kernel receives the input and then the mask.
     */
    override val outputImage get() = inputImage?.let { input -> maskImage?.let { mask ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_mask_kernel_extent(extent.wrapped, input.pgextent().wrapped, mask.pgextent().wrapped)
        kernel.apply(extent, arrayListOf(input, mask))
    }}

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_mask_kernel)
    }
}

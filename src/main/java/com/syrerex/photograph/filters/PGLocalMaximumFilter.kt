/*
 * Runs the native local maximum kernel on inputImage, returning null when it is unset. Both the
 * output extent and the kernel call take radius, so the bounds track the neighbourhood size.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGLocalMaximumFilter : PGFilter {
    var inputImage: PGImage? = null
    var radius: Float = 0f

    override val outputImage get() = inputImage?.let { input ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_local_maximum_kernel_extent(extent.wrapped, input.pgextent().wrapped, radius)
        kernel.apply(extent, arrayListOf(input, radius))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_local_maximum_kernel)
    }
}

/*
 * Returns null without inputImage. Otherwise it applies the native hue kernel with hue as its only
 * parameter, over bounds computed from the input extent alone.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGHueFilter : PGFilter {
    var inputImage: PGImage? = null
    var hue: Float = 0f

    override val outputImage get() = inputImage?.let { input ->
        val extent = PGRect(RectF())
        PhotoGraph.pg_hue_kernel_extent(extent.wrapped, input.pgextent().wrapped)
        kernel.apply(extent, arrayListOf(input, hue))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_hue_kernel)
    }
}

/*
 * Produces a saturation-adjusted copy of inputImage: the output extent is computed natively from
 * the input's extent, then one kernel shared by every instance is applied; with no input the
 * result is null.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGSaturationFilter : PGFilter {

    var inputImage: PGImage? = null
    var saturation: Float = 1.0f

    companion object {
        val kernel: PGKernel = PGKernel(PhotoGraph.pg_saturation_kernel)
    }

    override val outputImage: PGImage?
        get() {
            return inputImage?.run {
                val extentRect = PGRect(RectF()).also { extentRect ->
                    PhotoGraph.pg_saturation_kernel_extent(extentRect.wrapped, this.pgextent().wrapped)
                }
                // Arguments go in the order image, saturation; saturation is 1.0f unless it has
                // been set.
                return kernel.apply(extentRect, listOf(this, saturation))
            }
        }
}

/*
 * Composites inputImage over backgroundImage. The output extent is derived natively from both
 * images' extents, then a kernel shared by every instance is applied with the background first and
 * the input second. The getter returns null unless both images are set.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGSourceOverBlendFilter : PGFilter {

    var inputImage: PGImage? = null
    var backgroundImage: PGImage? = null

    companion object {
        val kernel: PGKernel = PGKernel(PhotoGraph.pg_source_over_kernel)
    }

    override val outputImage: PGImage?
        get() {
            inputImage?.let { inputImage ->
                backgroundImage?.let { backgroundImage ->
                    val extentRect = PGRect(RectF()).also { extentRect ->
                        PhotoGraph.pg_source_over_kernel_extent(extentRect.wrapped, backgroundImage.pgextent().wrapped, inputImage.pgextent().wrapped)
                    }
                    return kernel.apply(extentRect, listOf(backgroundImage, inputImage))
                }
                // Reached when inputImage is set but backgroundImage is null.
                return null
            }
            return null
        }
}

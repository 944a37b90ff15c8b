/*
 * Pixellates inputImage into square cells through a kernel shared by every instance. The output
 * extent is computed natively from the input extent and scale, so changing scale can change the
 * output bounds; a missing input yields null.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGSquarePixellateFilter : PGFilter {

    var inputImage: PGImage? = null
    /**
     * The same value feeds both the extent calculation and the kernel.
     */
    var scale: Float = 0f
    var clamp: Boolean = false

    companion object {
        val kernel: PGKernel = PGKernel(PhotoGraph.pg_square_pixellate_kernel)
    }

    override val outputImage: PGImage?
        get() {
            return inputImage?.run {
                val extentRect = PGRect(RectF()).also { extentRect ->
                    PhotoGraph.pg_square_pixellate_kernel_extent(extentRect.wrapped, this.pgextent().wrapped, scale)
                }
                return kernel.apply(extentRect, listOf(this, scale, !clamp)) // inverted clamp
            }
        }
}

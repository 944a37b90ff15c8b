/*
 * Warps inputImage so that the corners of its extent move to the four target points, returning
 * null when no input is set.
 */
package com.syrerex.photograph.filters

import android.graphics.PointF
import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGPerspectiveTransform
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGPerspectiveTransformFilter : PGFilter {
    var inputImage: PGImage? = null
    /**
     * Every corner defaults to (0, 0) until it is assigned.
     */
    var topLeft = PointF()
    var topRight = PointF()
    var bottomLeft = PointF()
    var bottomRight = PointF()

    override val outputImage: PGImage? get() {
        val input = inputImage ?: return null
        val input_extent = input.extent()

        // Pairs each extent corner with its target, for example left/top with topLeft and
        // right/bottom with bottomRight.
        val perspectiveTransform = PGPerspectiveTransform
            .matching(
                PointF(input_extent.left, input_extent.top), topLeft,
                PointF(input_extent.right, input_extent.top), topRight,
                PointF(input_extent.left, input_extent.bottom), bottomLeft,
                PointF(input_extent.right, input_extent.bottom), bottomRight
            )

        val extent = PGRect(RectF())
        // The same transform bounds the output extent natively and is then handed to the kernel as
        // a matrix.
        PhotoGraph.pg_perspective_kernel_extent(extent.wrapped, input.pgextent().wrapped, perspectiveTransform.wrapped)

        return kernel.apply(extent, arrayListOf(input, perspectiveTransform.matrix()))
    }

    companion object {
        val kernel = PGKernel(PhotoGraph.pg_perspective_kernel)
    }
}

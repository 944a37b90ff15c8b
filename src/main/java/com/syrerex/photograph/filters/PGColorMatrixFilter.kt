/*
 * Applies a 4x4 color matrix plus a bias vector to an image through a native kernel. The result is
 * null when no input is set.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import android.renderscript.Float4
import android.renderscript.Matrix4f
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGColorMatrixFilter : PGFilter {
  var inputImage: PGImage? = null
  /**
   * Matrix4f() starts as the identity matrix and Float4() as all zeros.
   */
  var matrix: Matrix4f = Matrix4f()
  var bias: Float4 = Float4()

  override val outputImage: PGImage?
    get() {
      (inputImage ?: return null).let { input ->
        val dest = PGRect(RectF())
        PhotoGraph.pg_colormatrix_kernel_extent(dest.wrapped, input.pgextent().wrapped)
        // Kernel arguments are positional, in the order image, matrix, bias.
        return kernel.apply(dest, arrayListOf(input, matrix, bias))
      }
    }

  companion object {
    val kernel = PGKernel(PhotoGraph.pg_colormatrix_kernel)
  }
}

/*
 * Blurs an image separably by running one native linear blur kernel twice with the same radius,
 * first along angle 0 and then along a right angle. The result is null when no input is set.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph
import kotlin.math.PI

class PGBoxBlurFilter : PGFilter {
  var inputImage: PGImage? = null
  var radius = 0f
  var clamp = false

  // Horizontal pass followed by a vertical pass
  override val outputImage: PGImage?
    get() {
      inputImage ?: return null
      return pass(pass(inputImage!!, 0f, radius), (PI / 2).toFloat(), radius)
    }

  private fun pass(input: PGImage, angle: Float, radius: Float): PGImage {
    val dest = PGRect(RectF())
    PhotoGraph.pg_linear_blur_kernel_extent(dest.wrapped, input.pgextent().wrapped, angle, radius)
    // dest starts as an empty rect and is sized by the native extent call from the input extent,
    // angle and radius. The kernel then runs over it, with the negation of clamp as its last
    // argument.
    return kernel.apply(dest, arrayListOf(input, angle, radius, !clamp))
  }

  companion object {
    val kernel = PGKernel(PhotoGraph.pg_linear_blur_kernel)
  }
}

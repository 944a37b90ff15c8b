/*
 * Applies a native disc blur while keeping the kernel radius within the Gaussian filter's maximum,
 * by shrinking the image as far as needed. The result is scaled back up and, whenever shrinking
 * happened, softened with a box blur.
 */
package com.syrerex.photograph.filters

import android.graphics.Matrix
import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph
import com.syrerex.photograph.utils.applying

class PGDiscBlurFilter : PGFilter {
  var inputImage: PGImage? = null
  var radius = 0f
  var clamp = false

  // Large radii are blurred on a downscaled image, then upscaled and smoothed with a box blur
  override val outputImage: PGImage?
    get() {
      val inputImage = this.inputImage ?: return null
      var factor = 1f
      // factor doubles until radius/factor is at most the maximum. For example, a radius of 3.5
      // times the maximum gives factor 4, a blur of 0.875 times the maximum at quarter size, and
      // then a box blur of radius 6.
      while (radius / factor > PGGaussianBlurFilter.radiusMax) {
        factor *= 2f
      }
      return blur(inputImage.transformed(
          Matrix().apply { setScale(1f / factor, 1f / factor) }), radius / factor)
          .transformed(
              Matrix().apply { setScale(factor, factor) })
          .let { if (factor == 1f) it else it.applying(PGBoxBlurFilter()) { filter -> filter.radius = factor * 1.5f } }
    }

  private fun blur(input: PGImage, radius: Float): PGImage {
    val dest = PGRect(RectF())
    PhotoGraph.pg_disc_blur_kernel_extent(dest.wrapped, input.pgextent().wrapped, radius)
    // The final kernel argument is the negation of clamp.
    return kernel.apply(dest, arrayListOf(input, radius, !clamp))
  }

  companion object {
    val kernel = PGKernel(PhotoGraph.pg_disc_blur_kernel)
  }
}

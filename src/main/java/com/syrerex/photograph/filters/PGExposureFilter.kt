/*
 * Applies a native exposure kernel with one exposure value, default 0, to the input image, or
 * yields null without input.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGExposureFilter : PGFilter {
  var inputImage: PGImage? = null
  var exposure = 0f

  override val outputImage: PGImage?
    get() {
      (inputImage ?: return null).let { input ->
        val dest = PGRect(RectF())
        PhotoGraph.pg_exposure_kernel_extent(dest.wrapped, input.pgextent().wrapped)
        // Each read of outputImage computes a new extent and applies the kernel again; nothing is
        // cached here.
        return kernel.apply(dest, arrayListOf(input, exposure))
      }
    }

  companion object {
    val kernel = PGKernel(PhotoGraph.pg_exposure_kernel)
  }
}

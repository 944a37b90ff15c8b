/*
 * Applies a native contrast kernel with one contrast factor, default 1, to the input image. With
 * no input the output is null.
 */
package com.syrerex.photograph.filters

import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.core.PGKernel
import com.syrerex.photograph.core.PGRect
import com.syrerex.photograph.core.PhotoGraph

class PGContrastFilter : PGFilter {
  var inputImage: PGImage? = null
  var contrast = 1f

  override val outputImage: PGImage?
    get() {
      (inputImage ?: return null).let { input ->
        val dest = PGRect(RectF())
        // The output extent depends only on the input extent and is computed natively into a fresh
        // empty rect before the kernel runs.
        PhotoGraph.pg_contrast_kernel_extent(dest.wrapped, input.pgextent().wrapped)
        return kernel.apply(dest, arrayListOf(input, contrast))
      }
    }

  companion object {
    val kernel = PGKernel(PhotoGraph.pg_contrast_kernel)
  }
}

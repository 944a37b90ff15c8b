/*
 * Common contract for filters: an output image, null by default.
 */
package com.syrerex.photograph.filters

import com.syrerex.photograph.core.PGImage

interface PGFilter {
  val outputImage: PGImage?
    get() = null
}

package com.syrerex.photograph.utils

import android.renderscript.Matrix4f
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGColorMatrixFilter
import com.syrerex.photograph.filters.PGFilter
import com.syrerex.photograph.filters.PGSourceOverBlendFilter

/**
 * Runs this image through filter: sets the filter's inputImage (every PG filter has one, though
 * PGFilter does not declare it), lets configure set the other inputs, and returns the output.
 */
fun <T : PGFilter> PGImage.applying(filter: T, configure: (T) -> Unit = {}): PGImage {
    filter.javaClass.getMethod("setInputImage", PGImage::class.java).invoke(filter, this)
    configure(filter)
    return filter.outputImage!!
}

/**
 * This image drawn over background.
 */
fun PGImage.compositedOver(background: PGImage): PGImage =
    applying(PGSourceOverBlendFilter()) { it.backgroundImage = background }

/**
 * A white silhouette: every channel takes this image's alpha, so the result masks (PGMaskFilter)
 * as the image's coverage does.
 */
fun PGImage.maskFromAlpha(): PGImage = applying(PGColorMatrixFilter()) {
    // Matrix4f is column-major: column 3 (the input alpha) feeds all four output channels.
    it.matrix = Matrix4f(FloatArray(16) { index -> if (index >= 12) 1f else 0f })
}

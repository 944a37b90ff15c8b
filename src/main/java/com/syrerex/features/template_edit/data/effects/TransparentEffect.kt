/*
 * Returns an image of one fixed color cropped to the input's extent; the input's pixels are not
 * used, and the control stays the base NoneInput.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage

internal class TransparentEffect(): BaseEffect() {

    override fun apply(inputImage: PGImage, data: Concept): PGImage {

        return PGImage(Color.valueOf(0)).cropped(inputImage.extent())

    }

}

/*
 * Applies a PGNoirFilter to the image with default settings; it has no controls and reads no
 * stored values.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGNoirFilter
import com.syrerex.photograph.utils.applying

class NoirEffect : BaseEffect() {

    override fun apply(image: PGImage, concept: Concept): PGImage {
        return image.applying(PGNoirFilter())
    }
}

/*
 * Holds one shared, preset list of coded edit actions for warmth, brightness, saturation,
 * highlights and shadows. Each action pairs an effect kind's key with a map holding a single named
 * float amount.
 */
package com.syrerex.models

import com.syrerex.features.template_edit.data.action.EffectKind

object DefaultEditActions {
    /**
     * The list itself is mutable, so any change made through this object is seen by every caller
     * that reads it.
     */
    val actions: ArrayList<CodedAction> = arrayListOf(
        CodedAction(
            EffectKind.WARMTH.key,
            hashMapOf("inputAmount" to 2F)
        ),
        CodedAction(
            EffectKind.BRIGHTNESS.key,
            hashMapOf("rawInput" to 4F)
        ),
        CodedAction(
            EffectKind.SATURATION.key,
            hashMapOf("rawInput" to 2F)
        ),
        CodedAction(
            EffectKind.HIGHLIGHTS.key,
            hashMapOf("inputHighlightAmount" to 10F)
        ),
        CodedAction(
            EffectKind.SHADOWS.key,
            hashMapOf("inputShadowAmount" to 10F)
        ),
    )
}

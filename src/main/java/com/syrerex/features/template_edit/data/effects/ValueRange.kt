/*
 * Holds the min, identity and max passed to interpolateValue; the constructor accepts them in any
 * order.
 */
package com.syrerex.features.template_edit.data.effects

class ValueRange(min: Float, identity: Float, max: Float) {
    val min: Float
    val identity: Float
    val max: Float

    init {
        this.min = min
        this.identity = identity
        this.max = max
    }
}

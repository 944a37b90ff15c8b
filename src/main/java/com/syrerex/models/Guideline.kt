/*
 * A guide line described by orientation, position value and stroke style. It compares and hashes
 * by all three fields, so equal guides are interchangeable in sets and maps.
 */
package com.syrerex.models

class Guideline(val type: Orientation, val value: Float, val stroke: StrokeStyle) {

    enum class StrokeStyle {
        PLAIN,
        DASH
    }

    enum class Orientation {
        HORIZONTAL,
        VERTICAL
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guideline) return false

        if (type != other.type) return false
        // Float.equals uses bit-level equality rather than IEEE ==, so NaN equals NaN and 0.0f
        // differs from -0.0f, which keeps it consistent with value.hashCode() below.
        if (!value.equals(other.value)) return false
        if (stroke != other.stroke) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + stroke.hashCode()
        return result
    }

    override fun toString(): String {
        return "Guideline(type=$type, value=$value, stroke=$stroke)"
    }
}

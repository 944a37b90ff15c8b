/*
 * Two content sizing modes, FILL or FIT, whose effect is applied by callers.
 */
package com.syrerex.models

enum class FitMode {
    FILL, FIT
}

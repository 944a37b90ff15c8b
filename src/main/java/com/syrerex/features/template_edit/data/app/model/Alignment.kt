/*
 * Maps left, center and right alignment to the ints 0, 1 and 2.
 */
package com.syrerex.features.template_edit.data.app.model

enum class Alignment(val value: Int) {
    LEFT(0),
    CENTER(1),
    RIGHT(2);

    companion object
}

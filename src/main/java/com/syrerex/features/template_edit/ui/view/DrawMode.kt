/*
 * Three drawing states: erasing, drawing, or neither.
 */
package com.syrerex.features.template_edit.ui.view

enum class DrawMode {
    ERASING,
    DRAWING,
    NONE
}

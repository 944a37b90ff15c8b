package com.syrerex.application

/**
 * The colours offered by the colour pickers and the background fills, as "#RRGGBB" strings for
 * Color.parseColor. The order is the order shown.
 */
object ColorPalette {
    val colors: List<String> = listOf(
        "#FFFFFF", "#000000", "#9E9E9E", "#F44336", "#FF9800", "#FFEB3B",
        "#4CAF50", "#00BCD4", "#2196F3", "#3F51B5", "#9C27B0", "#E91E63"
    )
}

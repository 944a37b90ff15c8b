/*
 * Holds a width and height pair and converts it to an Android Size.
 */
package com.syrerex.models

import android.util.Size

import androidx.annotation.Keep

@Keep
data class AspectRatio(
    val width : Int,
    val height : Int
) {

    fun size() : Size {
        return Size(width, height)
    }
}

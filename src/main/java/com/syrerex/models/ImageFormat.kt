/*
 * Output image formats. extension includes the leading dot while toString gives the bare name,
 * e.g. ".png" versus "png".
 */
package com.syrerex.models

enum class ImageFormat {
    JPG, PNG;

    val extension: String
        get() {
            return when (this) {
                JPG -> ".jpg"
                PNG -> ".png"
            }
        }

    override fun toString(): String {
        return when (this) {
            JPG -> "jpg"
            PNG -> "png"
        }
    }

    companion object
}

/*
 * When run, passes one bitmap to HomeActivity.showScanFor, with no URI list.
 */
package com.syrerex.features.home.ui

import android.graphics.Bitmap

class ShowImagePickerBitmapTask(
    private val activity: HomeActivity,
    private val bitmap: Bitmap,
) {
    fun run() {
        HomeActivity.showScanFor(activity, bitmap)
    }
}

/*
 * Holds a decoded bitmap with its source URIs and passes both to HomeActivity.showScanFor when
 * run.
 */
package com.syrerex.features.home.ui

import android.graphics.Bitmap
import android.net.Uri

class ManageImagesBitmapTask(
    private val activity: HomeActivity,
    private val bitmap: Bitmap,
    private val uriList: ArrayList<Uri>
) {
    fun run() {
        HomeActivity.showScanFor(activity, bitmap, uriList)
    }
}

/*
 * When run, forwards the picked image URIs to HomeActivity.startImageFlow and does no work itself.
 */
package com.syrerex.features.home.ui

import android.net.Uri

class ShowImagePickerImagesTask(
    private val activity: HomeActivity,
    private val images: ArrayList<Uri>
) {
    fun run() {
        HomeActivity.startImageFlow(activity, images)
    }
}

/*
 * Copies the picked URIs and decodes the first one into a bitmap. Only when decoding succeeds does
 * it launch a ManageImagesBitmapTask on the main dispatcher.
 */
package com.syrerex.features.home.ui

import android.net.Uri
import app.imageutil.loadBitmapFromUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ManageImagesTask(
    private val images: ArrayList<Uri>,
    private val activity: HomeActivity
) {
    fun run(scope: CoroutineScope) {
        val uriList = ArrayList<Uri>()
        uriList.addAll(images)
        val uri = images.firstOrNull()
        // Decoding runs on the caller's thread before anything is launched. An empty list or a
        // failed decode gives null, and then nothing runs.
        val bitmap = uri?.loadBitmapFromUri(activity)

        if (bitmap != null) {
            scope.launch(Dispatchers.Main) {
                ManageImagesBitmapTask(activity, bitmap, uriList).run()
            }
        }
    }
}

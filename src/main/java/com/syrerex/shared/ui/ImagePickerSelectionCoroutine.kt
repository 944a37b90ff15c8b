/*
 * Turns a picker selection into a delivered bitmap: only the first Uri is decoded, using the
 * sheet's context, and delivery runs as a child coroutine of the receiver scope.
 */
package com.syrerex.shared.ui

import android.graphics.Bitmap
import android.net.Uri

import app.imageutil.loadBitmapFromUri
import com.syrerex.features.picker_remote.data.RemoteImageHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Loads the first selected image and hands it over on the main thread.
internal suspend fun CoroutineScope.ImagePickerSelectionCoroutine(
    selection: ArrayList<Uri>,
    sheet: ImagePickerBottomSheet,
    sendImage: ((Bitmap, RemoteImageHolder) -> Unit)?
) {
    // An empty selection or a null decode result ends here silently, so the callback is never
    // invoked.
    selection.firstOrNull()?.let { uri ->
        loadBitmapFromUri(uri, sheet.context)?.let { bitmap ->
            launch(Dispatchers.Main) {
                ImagePickerDeliverCoroutine(sendImage, bitmap)
            }

        }
    }
}

/*
 * Passes the bitmap and a newly constructed RemoteImageHolder to the callback; a null callback
 * means nothing happens.
 */
package com.syrerex.shared.ui

import android.graphics.Bitmap

import com.syrerex.features.picker_remote.data.RemoteImageHolder

internal suspend fun ImagePickerDeliverCoroutine(
    sendImage: ((Bitmap, RemoteImageHolder) -> Unit)?,
    bitmap: Bitmap
) {
    sendImage?.invoke(bitmap, RemoteImageHolder())
}

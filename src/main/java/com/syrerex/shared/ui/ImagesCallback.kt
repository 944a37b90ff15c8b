package com.syrerex.shared.ui

import android.graphics.Bitmap
import android.net.Uri
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Hands the picked images to the caller, or processes them in the background when no callback is set.
 */
internal class ImagesCallback(
    private val onImagesPicked: ((ArrayList<Uri>) -> Unit)?,
    private val sheet: ImagePickerBottomSheet,
    private val onImageSelected: ((Bitmap, RemoteImageHolder) -> Unit)?
) : (ArrayList<Uri>) -> Unit {
    override fun invoke(imagesUri: ArrayList<Uri>) {
        // A set onImagesPicked returns Unit, so the coroutine starts only when it is null.
        // GlobalScope ties that work to no lifecycle.
        onImagesPicked?.invoke(imagesUri) ?: GlobalScope.launch(block = { ImagePickerSelectionCoroutine(
            imagesUri,
            sheet,
            onImageSelected
        ) })
    }
}

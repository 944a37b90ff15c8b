/*
 * Resolves one picked URI to a share URI and passes it to the fragment's onImagesPicked callback
 * as a one-element list, launched on the main dispatcher in the given scope.
 */
package app.gallery.picker

import android.content.Context
import android.net.Uri
import app.storage.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ContentUriResolver(
    private val scope: CoroutineScope,
    private val context: Context,
    private val uri: Uri,
    private val fragment: GalleryPickerFragment,
) {

    fun resolve() {
        // A null share URI returns before anything is launched, so no callback fires for this
        // pick.
        val resolved = FileUtil.getShareUri(context, uri) ?: return
        scope.launch(Dispatchers.Main) { SingleUriCallbackDispatch(fragment, resolved).dispatch() }
    }

    private class SingleUriCallbackDispatch(
        private val fragment: GalleryPickerFragment,
        private val uri: Uri,
    ) {
        fun dispatch() {
            fragment.onImagesPicked?.invoke(arrayListOf(uri))
        }
    }
}

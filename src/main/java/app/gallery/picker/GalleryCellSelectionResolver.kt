/*
 * Converts the content URI of one GalleryPickerItem into a share URI. It delivers the result to
 * the fragment's onImagesPicked callback as a one-element list, launched on the main dispatcher in
 * the supplied scope.
 */
package app.gallery.picker

import android.content.Context
import android.net.Uri
import app.storage.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import picker.gallery.items.GalleryPickerItem

internal class GalleryCellSelectionResolver(
    private val scope: CoroutineScope,
    private val context: Context,
    private val item: GalleryPickerItem,
    private val fragment: GalleryPickerFragment,
) {

    fun resolve() {
        // If getShareUri yields null, the method ends here and no callback is invoked, so the
        // selection produces no result.
        val uri = FileUtil.getShareUri(context, item.contentUri) ?: return
        scope.launch(Dispatchers.Main) { SingleCellUriDispatch(fragment, uri).dispatch() }
    }

    private class SingleCellUriDispatch(
        private val fragment: GalleryPickerFragment,
        private val uri: Uri,
    ) {
        fun dispatch() {
            fragment.onImagesPicked?.invoke(arrayListOf(uri))
        }
    }
}

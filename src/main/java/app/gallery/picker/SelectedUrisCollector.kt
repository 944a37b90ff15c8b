/*
 * Takes the view model's currently selected images and converts each content URI to a share URI.
 * It then passes the list to the fragment's onImagesPicked callback on the main dispatcher. Images
 * whose URI does not resolve are left out instead of failing the whole batch.
 */
package app.gallery.picker

import android.content.Context
import android.net.Uri
import app.storage.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SelectedUrisCollector(
    private val scope: CoroutineScope,
    private val fragment: GalleryPickerFragment,
    private val context: Context,
) {

    fun collect() {
        val result = arrayListOf<Uri>()
        for (selected in fragment.viewModel.getSelectedImages()) {
            val uri = FileUtil.getShareUri(context, selected.contentUri) ?: continue
            result += uri
        }

        // The callback is launched even when nothing resolved, so it can receive an empty list.
        scope.launch(Dispatchers.Main) { UriCallbackDispatch(fragment, result).dispatch() }
    }

    private class UriCallbackDispatch(
        private val fragment: GalleryPickerFragment,
        private val uris: ArrayList<Uri>,
    ) {
        fun dispatch() {
            fragment.onImagesPicked?.invoke(uris)
        }
    }
}

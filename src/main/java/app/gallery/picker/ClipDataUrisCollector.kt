/*
 * Converts every URI in a multi-item ClipData into a share URI with FileUtil.getShareUri and hands
 * the list to the fragment's onImagesPicked callback. The conversion runs on the calling thread.
 * Only the callback is launched on the main dispatcher, through the nested dispatch class.
 */
package app.gallery.picker

import android.content.ClipData
import android.content.Context
import android.net.Uri
import app.storage.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ClipDataUrisCollector(
    private val scope: CoroutineScope,
    private val clipData: ClipData,
    private val context: Context,
    private val fragment: GalleryPickerFragment,
) {

    fun collect() {
        val uris = arrayListOf<Uri>()
        for (index in 0 until clipData.itemCount) {
            // Clip items without a URI are skipped, as are URIs that getShareUri maps to null, so
            // the list can be shorter than itemCount.
            val uri = clipData.getItemAt(index).uri ?: continue
            val resolved = FileUtil.getShareUri(context, uri) ?: continue
            uris += resolved
        }

        // This launch happens even if nothing resolved, so the callback may receive an empty list.
        scope.launch(Dispatchers.Main) { ClipUrisCallbackDispatch(fragment, uris).dispatch() }
    }

    private class ClipUrisCallbackDispatch(
        private val fragment: GalleryPickerFragment,
        private val uris: ArrayList<Uri>,
    ) {
        fun dispatch() {
            fragment.onImagesPicked?.invoke(uris)
        }
    }
}

/*
 * Queries the device's external image store on an IO thread for images added on or after a fixed
 * cutoff date, newest first, and wraps each content URI in a GalleryPickerItem. Each item gets
 * closures that read this view model's multiSelect flag and selectedImages list, so its
 * visibility, enabled state and numbered label follow the current selection. Taps come back
 * through item.onResult, which either forwards a single pick or toggles the item in the ordered
 * selection and reports shifted positions through onIndexChanged. updateSelection applies a range
 * selection against a caller's cell list, and setting multiSelect empties the selection.
 */
package app.gallery.picker

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import picker.gallery.items.GalleryPickerItem
import com.syrerex.shared.ui.cell.CellItem
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class GalleryPickerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Receives the adapter position, the item, the current multiSelect flag and whether the picker
     * should finish.
     */
    var onItemSelected: ((Int, GalleryPickerItem, Boolean, Boolean) -> Unit)? = null
    internal val images = MutableLiveData<List<GalleryPickerItem>>()
    /**
     * Insertion order is pick order; labelProvider shows each item's 1-based position in this
     * list.
     */
    private val selectedImages = ArrayList<GalleryPickerItem>()
    var onIndexChanged: ((Int) -> Unit)? = null
    var onSelectionCleared: (() -> Unit)? = null
    var onMultiSelectChanged: ((Boolean) -> Unit)? = null
    /**
     * Changing mode in either direction discards the current picks before listeners run, so a
     * listener always sees an empty selection.
     */
    var multiSelect = false
        set(value) {
            field = value
            selectedImages.clear()
            onMultiSelectChanged?.invoke(field)
        }

    override fun onCleared() {

    }

    fun getImages(): LiveData<List<GalleryPickerItem>> {
        return images
    }

    fun getSelectedImages() = selectedImages
    /**
     * Maps a position in the loaded list to an adapter position, with one leading cell in
     * multi-select mode and two otherwise, e.g. image 0 becomes 1 or 2.
     */
    fun adjustIndex(index: Int) = if (multiSelect) index + 1 else index + 2

    /**
     * Returns the list rather than posting it to images, so the caller decides what to publish;
     * being suspend, it must be called from a coroutine.
     */
    suspend fun loadImages(): ArrayList<GalleryPickerItem> {
        val foundImages = ArrayList<GalleryPickerItem>()
        withContext(Dispatchers.IO) {
            val projection = arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED
            )

            // The single placeholder is bound to selectionArgs, so only rows with DATE_ADDED at or
            // after the cutoff match.
            val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
            val dateFormatter = SimpleDateFormat("dd.MM.yyyy")
            // The parsed date is in milliseconds; DATE_ADDED is in seconds.
            val selectionArgs = arrayOf(TimeUnit.MILLISECONDS.toSeconds(
                    dateFormatter.parse("22.10.1999")?.time ?: 0
            ).toString())
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            // If query returns null, the block is skipped and an empty list is returned; use
            // closes the cursor even if reading a row throws.
            getApplication<Application>().contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)

                Timber.d("Found ${cursor.count} images")

                while (cursor.moveToNext()) {
                    // Get values of columns for a given image.
                    val id = cursor.getLong(idColumn)
                    val contentUri: Uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                    )
                    val item = GalleryPickerItem(contentUri)
                    // These closures capture this view model and the item itself, so they read
                    // live state each time they run.
                    item.visibleCallback = {
                        multiSelect
                    }
                    item.enabledCallback = {
                        selectedImages.contains(item)
                    }
                    item.labelProvider = {
                        (selectedImages.indexOf(item) + 1).toString()
                    }
                    // A finishing tap first clears the outer selection UI. Single mode forwards
                    // the pick unchanged; multi mode ignores a finishing tap on an already picked
                    // item and otherwise toggles it.
                    item.onResult = { shouldFinish ->
                        if (shouldFinish)
                            onSelectionCleared?.invoke()
                        val index = adjustIndex(foundImages.indexOf(item))
                        if (!multiSelect) {
                            onItemSelected?.invoke(index, item, multiSelect, shouldFinish)
                        } else {
                            if (!(shouldFinish && selectedImages.contains(item))) {
                                if (selectedImages.contains(item)) {
                                    selectedImages.remove(item)
                                    // After a removal, the remaining picks' label numbers may drop
                                    // by one, so each one's position is reported for a redraw.
                                    selectedImages.forEach {
                                        onIndexChanged?.invoke(adjustIndex(foundImages.indexOf(it)))
                                    }
                                } else selectedImages.add(item)
                                onItemSelected?.invoke(
                                        index, item, multiSelect, shouldFinish
                                )
                            }
                        }
                    }
                    foundImages += item
                }
            }
        }
        Timber.d("Found ${foundImages.size} images")
        return foundImages
    }

    /**
     * Adds every image cell in oldFirst..oldLast, then deselects cells between newFirst and the
     * old range on whichever side newFirst falls; e.g. old range 5..8 with newFirst 3 deselects 3
     * and 4. Positions come from source.indexOf, not adjustIndex.
     */
    fun updateSelection(
            source: ArrayList<CellItem>,
            oldFirst: Int,
            oldLast: Int,
            newFirst: Int
    ) {
        for (i in oldFirst..oldLast) {
            (source.getOrNull(i) as? GalleryPickerItem)?.let {
                if (!selectedImages.contains(it)) {
                    val ix = source.indexOf(it)
                    selectedImages.add(it)
                    onIndexChanged?.invoke(ix)
                    onItemSelected?.invoke(ix, it, multiSelect, false)
                }
            }
        }
        if (newFirst < oldFirst)
            for (i in newFirst until oldFirst) {
                (source.getOrNull(i) as? GalleryPickerItem)?.let {
                    val ix = source.indexOf(it)
                    selectedImages.remove(it)
                    onIndexChanged?.invoke(ix)
                    onItemSelected?.invoke(ix, it, multiSelect, false)
                }
            }
        if (newFirst > oldLast) {
            for (i in oldLast + 1..newFirst) {
                (source.getOrNull(i) as? GalleryPickerItem)?.let {
                    val ix = source.indexOf(it)
                    selectedImages.remove(it)
                    onIndexChanged?.invoke(ix)
                    onItemSelected?.invoke(ix, it, multiSelect, false)
                }
            }
        }
        // Reports every remaining pick so all labels renumber after the additions and removals
        // above.
        selectedImages.forEach {
            onIndexChanged?.invoke(source.indexOf(it))
        }
    }
}

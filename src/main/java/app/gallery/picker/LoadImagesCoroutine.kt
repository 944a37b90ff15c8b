package app.gallery.picker

import kotlin.coroutines.suspendCoroutine
import picker.gallery.items.GalleryPickerItem

internal class LoadImagesCoroutine(private val viewModel: GalleryPickerViewModel) {

    suspend fun run() {
        // Assigns value rather than posting, so this must run on the main thread.
        // The query runs through its continuation, QueryImagesContinuation.
        @Suppress("UNCHECKED_CAST")
        viewModel.images.value = suspendCoroutine<Any?> {
            QueryImagesContinuation(viewModel, it).resumeWith(Result.success(null))
        } as List<GalleryPickerItem>
    }
}

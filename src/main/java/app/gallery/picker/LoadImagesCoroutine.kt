package app.gallery.picker

internal class LoadImagesCoroutine(private val viewModel: GalleryPickerViewModel) {

    suspend fun run() {
        // Assigns value rather than posting, so this must run on the main thread.
        viewModel.imagesLiveData.value = viewModel.queryImages()
    }
}

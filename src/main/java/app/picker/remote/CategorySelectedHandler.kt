package app.picker.remote

import com.syrerex.features.picker_remote.data.RemoteImageCategory

/**
 * Opens a tapped category in the fragment's own picker type.
 */
internal class CategorySelectedHandler(private val fragment: RemoteImageFragment) : (RemoteImageCategory) -> Unit {
    override fun invoke(category: RemoteImageCategory) {
        fragment.viewModel.selectCategory(category, fragment.remoteType)
    }
}

/*
 * Loads remote image choices for a picker and publishes them as State values through one LiveData.
 * Category lists come from remoteImageDataSource by a fixed key for each kind. Free-text searches
 * go to Pixabay for objects and to Unsplash for overlays and backgrounds. Each request runs off
 * the main thread, and its result or error is passed on in a separate launch on Dispatchers.Main,
 * where state is set, so observers see IdleState first and then a list state or ErrorState.
 */
package app.picker.remote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syrerex.application.state.ErrorState
import com.syrerex.application.state.IdleState
import com.syrerex.application.state.State
import com.syrerex.features.picker_remote.data.RemoteImage
import com.syrerex.features.picker_remote.data.RemoteImageCategory
import com.syrerex.features.picker_remote.data.RemoteImageDataSource
import com.syrerex.features.picker_remote.data.RemoteImageType
import com.syrerex.features.picker_remote.data.pixabay.PixabayDataSource
import com.syrerex.features.picker_remote.data.pixabay.PixabayResponse
import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import com.syrerex.features.picker_remote.data.unsplash.UnsplashResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemoteImageViewModel(
        private val remoteImageDataSource: RemoteImageDataSource,
        private val unsplashDataSource: UnsplashDataSource,
        private val pixabayDataSource: PixabayDataSource
) : ViewModel(), CoroutineScope {

    data class ImageCategoriesState(val categories: List<RemoteImageCategory>) : State()
    data class ImageListState(val images: List<RemoteImage>, val name: String, val remoteType: RemoteImageType?) : State()

    private val job = Job()

    /**
     * The context holds only the job and no dispatcher, so plain launch calls run on
     * Dispatchers.Default. Cancelling job in onCleared also cancels every load and pending
     * main-thread update started from it.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * Holds the last background category list; only the background path reads it.
     */
    private var cachedCategories: List<RemoteImageCategory>? = null
    private var query = ""
    private var searchJob: Job? = null

    /**
     * Only main-thread code assigns this, because MutableLiveData.value must be set on the main
     * thread.
     */
    private val state = MutableLiveData<State>()
    val getState: LiveData<State> get() = state

    override fun onCleared() {
        job.cancel()
    }

    fun loadBackgroundCategories() {
        // The local copy lets the null check smart-cast the mutable field. For example, the first
        // call finds null, shows IdleState and loads "dev_backgrounds"; a later call emits the
        // cached list at once with no request.
        val cachedCategories = cachedCategories

        if (cachedCategories == null) {
            state.value = IdleState
            loadCategories("dev_backgrounds")
        } else {
            this.cachedCategories = cachedCategories
            state.value = ImageCategoriesState(cachedCategories)
        }
    }

    /**
     * Object categories are not cached, so each call fetches them again.
     */
    fun loadObjectCategories() {
        state.value = IdleState
        loadCategories("dev_objects")
    }

    fun loadOverlayCategories() {
        state.value = IdleState
        loadCategories("dev_overlays")
    }

    private fun loadCategories(query: String) {
        launch {
            try {
                val categories = remoteImageDataSource.getCategoriesAsync(query).await()
                // State updates are posted on the main thread
                launch(Dispatchers.Main) {
                    // This query is the loader key parameter, which shadows the search-text field,
                    // so only the background key fills the cache.
                    if (query == "dev_backgrounds") cachedCategories = categories
                    onCategoriesLoaded(categories)
                }
            } catch (e: Exception) {
                // Any fetch failure lands here. If the view model was cleared, this launch starts
                // in a cancelled scope and does not run.
                launch(Dispatchers.Main) {
                    onCategoriesError(e)
                }
            }
        }
    }

    private fun onCategoriesLoaded(categories: List<RemoteImageCategory>) {
        state.value = ImageCategoriesState(categories)
    }

    private fun onCategoriesError(e: Exception) {
        state.value = ErrorState(e)
    }

    /**
     * Shows the category's own images without any request.
     */
    fun selectCategory(category: RemoteImageCategory, remoteType: RemoteImageType?) {
        state.value = ImageListState(category.remoteImages, category.localizedName, remoteType)
    }

    // Pixabay & Unsplash

    fun searchImages(query: String, remoteType: RemoteImageType) {
        // Kept so the response handlers can use the search text as the list name; a newer search
        // overwrites it and cancels the older search.
        this.query = query
        state.value = IdleState

        // The earlier search's main-thread handler is its child launch, so cancelling the search
        // cancels it too. A slow older response then cannot overwrite the newer result or reuse
        // the newer query as its name.
        searchJob?.cancel()
        searchJob = launch {
            when (remoteType) {
                RemoteImageType.OBJECT -> try {
                    val response = pixabayDataSource.getImagesForQueryAsync(query).await()
                    launch(Dispatchers.Main) {
                        onPixabayResponse(response)
                    }
                } catch (e: Exception) {
                    launch(Dispatchers.Main) {
                        onCategoriesError(e)
                    }
                }
                // Overlays search Unsplash too, though the overlay tab shows no search bar.
                RemoteImageType.OVERLAY -> try {
                    val response = unsplashDataSource.getImagesForQueryAsync(query).await()
                    launch(Dispatchers.Main) {
                        onUnsplashResponse(response)
                    }
                } catch (e: Exception) {
                    launch(Dispatchers.Main) {
                        onCategoriesError(e)
                    }
                }
                RemoteImageType.BACKGROUND -> try {
                    val response = unsplashDataSource.getImagesForQueryAsync(query).await()
                    launch(Dispatchers.Main) {
                        onUnsplashResponse(response)
                    }
                } catch (e: Exception) {
                    launch(Dispatchers.Main) {
                        onCategoriesError(e)
                    }
                }
            }
        }
    }

    // Search results load from their URLs, not from Storage.
    private fun onPixabayResponse(response: PixabayResponse) {
        // An empty hits list yields an empty ImageListState, not an error.
        val remoteImages = response.hits.map {
            RemoteImage(
                    imagePath = it.largeImageURL,
                    thumbPath = it.previewURL,
                    isFirebase = false
            )
        }
        // query is read when the response arrives, so it holds the latest search text.
        state.value = ImageListState(remoteImages, query, RemoteImageType.OBJECT)
    }

    private fun onUnsplashResponse(response: UnsplashResponse) {
        val remoteImages = response.results.map {
            RemoteImage(
                    imagePath = it.urls.regular,
                    thumbPath = it.urls.thumb,
                    isFirebase = false,
                    authorName = it.user.name,
                    authorLink = "${it.user.links.html}?utm_source=ExampleApp&utm_medium=referral",
                    downloadHitLink = it.links["download_location"]
            )
        }
        state.value = ImageListState(remoteImages, query, RemoteImageType.BACKGROUND)
    }

}

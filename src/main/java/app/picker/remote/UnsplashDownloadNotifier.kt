package app.picker.remote

import com.syrerex.features.picker_remote.data.RemoteImage
import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import org.koin.core.context.GlobalContext
import timber.log.Timber

/**
 * Pings the image's Unsplash download location, as Unsplash asks of every photo that is used.
 * Images without one (Pixabay results) send nothing; a failed ping is only logged.
 */
internal suspend fun RemoteImage.notifyUnsplashDownload() {
    val downloadLocation = downloadHitLink ?: return
    try {
        GlobalContext.get().get<UnsplashDataSource>().notifyDownload(downloadLocation)
    } catch (e: Exception) {
        Timber.e(e)
    }
}

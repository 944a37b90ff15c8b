/*
 * Downloads a template's zipped assets and unpacks them into a cache directory named after the
 * asset path, then returns that directory. The zip goes to a temp file, fetched from the CDN or
 * from the storage data source, and is extracted and removed. Because coroutineScope waits for its
 * async child, the returned Deferred is already complete.
 */
package template.datasource

import app.imageutil.mapRange
import app.storage.StorageLocation
import com.syrerex.application.RemoteConfigManager
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

suspend fun LocalTemplateDataSource.downloadTemplateAssetsAsync(
    template: Template,
    storageLocation: StorageLocation,
    onProgress: (Float) -> Unit
): Deferred<File> = coroutineScope {
    async(Dispatchers.IO) {
        // Every ".zip" occurrence is removed, so "fonts/pack.zip" maps to "fonts/pack".
        val directoryName = template.assetsPath.replace(".zip", "")
        val directory = localFileDataSource.getTemplateDirectoryFromCacheAsync(directoryName).await()
        // A directory that was already extracted is reused without any download.
        if (directory.exists()) return@async directory

        val zip = localFileDataSource.createZipTempFileAsync().await()
        try {
            // Generic assets come from the cached CDN archive when the remote config enables it
            if (storageLocation == StorageLocation.GENERIC &&
                RemoteConfigManager.getBoolean(RemoteConfigManager.RemoteConfigKey.CACHE_FIREBASE_ASSETS)
            ) {
                launch(Dispatchers.Main) { DownloadTemplateAssetsStartProgress(onProgress, 0.1f).run() }
                val urlPath = "https://cdn.assets.example/v1/assets-cached.zip?path=%s"
                // The asset path goes into the query as-is, without URL encoding.
                val url = String.format(urlPath, template.assetsPath)
                // Raw download progress is rescaled with mapRange(0.1, 0.9) and posted on Main, so
                // it follows the 0.1 start value.
                val forwarder: (Float) -> Unit = { progress ->
                    val progressMapped = progress.mapRange(0.1f, 0.9f)
                    launch(Dispatchers.Main) { DownloadTemplateAssetsMappedProgress(onProgress, progressMapped).run() }
                }
                remoteFileDataSource.downloadFileCoroutine(
                    urlPath = url,
                    file = zip,
                    onProgress = forwarder
                ).await()
            } else {
                firebaseStorageDataSource.downloadFile(
                    firebaseFilePath = template.assetsPath,
                    file = zip,
                    firebaseReference = storageLocation.reference,
                    onProgress = DownloadAssetsProgressCallback(this, onProgress)
                ).await()
            }
        } catch (e: Exception) {
            // A failed download leaves no partial zip behind, and the exception still reaches the
            // caller.
            zip.delete()
            throw e
        }
        localFileDataSource.extractZipFileAsync(zip, directory).await()
        zip.delete()
        directory
    }
}

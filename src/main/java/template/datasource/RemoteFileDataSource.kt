package template.datasource

import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

/**
 * Files downloaded over HTTP (the CDN's cached template assets).
 */
class RemoteFileDataSource {

    /** Downloads [urlPath] into [file]; progress starts at 0, then goes by the bytes received. */
    suspend fun downloadFileCoroutine(urlPath: String, file: File, onProgress: ((Float) -> Unit)?): Deferred<File> = coroutineScope {
        DownloadAssetsStartCoroutine(onProgress).start()
        DownloadFile(this, urlPath, file, onProgress)()
    }
}

/*
 * Downloads a URL to a file on the IO dispatcher, streaming it in 8 KiB chunks and reporting
 * fractional progress when the server gives a length. Callers get a Deferred that completes with
 * the destination file once both streams are closed.
 */
package template.datasource

import java.io.File
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class DownloadFile(
    private val scope: CoroutineScope,
    private val url: String,
    private val destination: File,
    private val progressListener: ((Float) -> Unit)?,
) {

    operator fun invoke(): Deferred<File> {
        return scope.async(Dispatchers.IO) {
            val url = URL(com.shared.network.interceptor.RequestInterceptor.redirect(url))
            val urlConnection: URLConnection = url.openConnection()
            urlConnection.connect()
            // A length of zero or below, such as -1 when the size is unknown, turns off progress
            // reporting below.
            val contentLength = urlConnection.contentLengthLong
            url.openStream().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var reader = input.read(buffer)
                    var downloaded = 0L
                    while (reader >= 0) {
                        output.write(buffer, 0, reader)
                        downloaded += reader

                        // Reports the fraction received so far, e.g. 4096 of 16384 bytes gives
                        // 0.25.
                        if (contentLength > 0) progressListener?.invoke(downloaded.toFloat() / contentLength)

                        reader = input.read(buffer)
                    }
                }
            }

            return@async destination
        }
    }
}

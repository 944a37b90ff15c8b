/*
 * Passes a stored progress value to an optional callback on the main dispatcher, and does nothing
 * when it is null.
 */
package template.datasource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadTemplateAssetsStartProgress(
    private val onProgress: ((Float) -> Unit)?,
    private val progress: Float
) {
    suspend fun run() {
        withContext(Dispatchers.Main) { onProgress?.invoke(progress) }
    }
}

/*
 * Delivers a fixed progress value to an optional callback on the main dispatcher, skipping a null
 * callback.
 */
package template.datasource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadTemplateAssetsMappedProgress(
    private val onProgress: ((Float) -> Unit)?,
    private val progress: Float
) {
    suspend fun run() {
        withContext(Dispatchers.Main) { onProgress?.invoke(progress) }
    }
}

/*
 * Wraps a progress listener as a plain function so that updates from any thread reach it on the
 * main dispatcher.
 */
package template.datasource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadAssetsProgressCallback(
    private val scope: CoroutineScope,
    private val onProgress: (Float) -> Unit
) : (Float) -> Unit {

    override fun invoke(progress: Float) {
        // Each update is its own launch, so invoke returns at once without waiting.
        scope.launch(Dispatchers.Main) {
            onProgress.invoke(progress)
        }
    }
}

/*
 * Reports zero progress to an optional listener; nothing happens when it is null.
 */
package template.datasource

class DownloadAssetsStartCoroutine(private val onProgress: ((Float) -> Unit)?) {
    fun start() {
        onProgress?.invoke(0f)
    }
}

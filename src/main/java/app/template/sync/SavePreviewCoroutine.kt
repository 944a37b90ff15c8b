/*
 * Saves an optional bitmap as PNG into the given file on the IO dispatcher; the deferred yields
 * the file, or null if any step throws.
 */
package app.template.sync

import android.graphics.Bitmap
import app.imageutil.savePng
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class SavePreviewCoroutine(
        private val file: File,
        private val bitmap: Bitmap?) {

    fun saveTemplatePreviewBitmapAsync(scope: CoroutineScope): Deferred<File?> {
        return scope.async(Dispatchers.IO) {
            try {
                file.createNewFile()
                bitmap?.let { file.savePng(it) }
                // Recycling frees the bitmap's pixels, so callers must not draw it after this job
                // runs.
                bitmap?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                return@async null
            }
            return@async file
        }
    }
}

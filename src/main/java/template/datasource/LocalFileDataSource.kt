/*
 * Wraps the template file work (clearing the cache, zipping a template folder, making a temporary
 * zip, unzipping, and copying assets into a template's folder) as coroutine tasks. Each method
 * opens a coroutineScope and starts one async job, and coroutineScope waits for that child, so the
 * work is already finished when the Deferred is returned.
 */
package template.datasource

import android.content.Context
import app.exception.FileSystemCreateException
import app.exception.FileSystemReadException
import app.exception.FileSystemUnzipException
import app.imageutil.unzip
import app.imageutil.zipDirectory
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LocalFileDataSource(val context: Context) {

    suspend fun clearCacheAsync(): Deferred<Boolean> = coroutineScope {
        // deleteRecursively returns false when any entry could not be removed, and what was
        // already deleted stays deleted.
        async(Dispatchers.IO) { context.cacheDir.deleteRecursively() }
    }

    suspend fun createZipFileAsync(sourceDir: File, zipFile: File): Deferred<File> = coroutineScope {
        async(Dispatchers.IO) {
            try {
                // The layer folders are put in the zip whole, and of the folder's own files only these two.
                val filesToZip = arrayListOf("template.jpg", "template.json")
                zipDirectory(sourceDir, zipFile, filesToZip)
                zipFile
            } catch (ex: Exception) {
                throw FileSystemUnzipException(ex)
            }
        }
    }

    suspend fun copyTemplateAssetsAsync(template: Template, targetDir: File): Deferred<File> = coroutineScope {
        async(Dispatchers.IO) {
            val templateDirectory = Template.getTemplateFile(context, template.id)
            // The pre-existing template.json in this folder survives because the copy below never
            // brings in another one.
            templateDirectory.mkdirs()
            // The template's own template.json stays: the one among the assets was zipped before the backend's last change.
            File(targetDir, Template.JSON_FILE_NAME).delete()
            // With overwrite, files of the same name are replaced, while files already here that
            // the source lacks are kept.
            targetDir.copyRecursively(templateDirectory, overwrite = true)
            templateDirectory
        }
    }

    suspend fun createZipTempFileAsync(): Deferred<File> = coroutineScope {
        async(Dispatchers.IO) {
            try {
                // The file is created empty, with a unique name between the given prefix and
                // suffix.
                File.createTempFile("assets_", ".zip")
            } catch (ex: Exception) {
                throw FileSystemCreateException(ex)
            }
        }
    }

    suspend fun extractZipFileAsync(zipFile: File, outputDir: File): Deferred<File> = coroutineScope {
        async(Dispatchers.IO) {
            try {
                unzip(zipFile = zipFile, targetDirectory = outputDir)
                // The archive is deleted only after a successful unzip, so a failed extraction
                // leaves it in place.
                zipFile.delete()
                outputDir
            } catch (ex: Exception) {
                throw FileSystemUnzipException(ex)
            }
        }
    }

    suspend fun getTemplateDirectoryFromCacheAsync(directoryName: String): Deferred<File> = coroutineScope {
        // This async has no dispatcher and only builds a path, without checking that the folder
        // exists.
        async {
            try {
                File(context.cacheDir, directoryName)
            } catch (ex: Exception) {
                throw FileSystemReadException(ex)
            }
        }
    }
}

/*
 * Builds timestamped export names and copies the content behind a Uri into a local file that keeps
 * the source's name. getShareUri calls copyUriToFile, which gets the name from getFileName and
 * creates a uniquely named temp file. renameFile then gives that file the source name, and the
 * bytes are streamed into it. Failures inside the copy are logged and return null instead of
 * throwing, and getShareUri passes that null on.
 */
package app.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.exception.FileSystemReadException
import com.syrerex.models.ImageFormat
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {

    /**
     * Result is the fixed prefix plus a yyyyMMdd_HHmmss timestamp, then "_2" when index is 2, then
     * the format's extension.
     */
    fun createExportFileName(
        exportType: ImageFormat = ImageFormat.PNG,
        index: Int = -1,
        withExtension: Boolean = true
        ): String {
        // Create local file name from a timeStamp
        var fileName: String = "Pictura-" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Any negative index, including the default -1, adds no suffix.
        if (index >= 0)
            fileName += "_$index"

        // The extension is appended with no separator of its own.
        val extension = if (withExtension) exportType.extension else ""
        return "$fileName$extension"
    }

    /**
     * Uses the provider's DISPLAY_NAME for content URIs and falls back to the URI path otherwise
     * or when the query yields nothing. Only the text after the last separator is kept.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor.use { c ->
                try {
                    if (c?.moveToFirst() == true) {
                        result = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (result == null) {
            result = uri.path;
        }
        // If both the display name and the path are null, this throws NullPointerException;
        // copyUriToFile's catch turns that into null.
        val cut = result!!.lastIndexOf(File.separator)
        if (cut != -1) {
            result = result!!.substring(cut + 1)
        }
        return result;
    }

    /**
     * Keeps the file in its directory. A name that would resolve to another parent, such as one
     * containing "../", returns the original file unchanged.
     */
    private fun renameFile(file: File, newName: String): File {
        val newFile = File(file.parent, newName)
        if (newFile.canonicalFile.parentFile != file.canonicalFile.parentFile) {
            return file
        }
        if (newFile != file) {
            // An existing file with the target name is removed first. The rename result is only
            // logged, and newFile is returned even if the rename failed.
            if (newFile.exists() && newFile.delete()) {
                Log.d("FileUtil", "Delete old $newName file")
            }
            if (file.renameTo(newFile)) {
                Log.d("FileUtil", "Rename file to $newName")
            }
        }
        return newFile
    }

    fun getShareUri(context: Context, uri: Uri): Uri? {
        val file = copyUriToFile(context, uri, null) ?: return null
        // The authority is the package name plus ".provider", and it must match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
    }

    /**
     * Any exception is passed to Timber.e, and the method then returns null instead of a file.
     */
    fun copyUriToFile(context: Context, uri: Uri, filename: String?): File? {
        var fileIS: InputStream? = null
        var fileOS: FileOutputStream? = null
        try {
            fileIS = context.contentResolver.openInputStream(uri)
            val extension = MimeTypeMap.getFileExtensionFromUrl(getFileName(context, uri))
            // With filename "report" and extension "pdf", uriName is "report.pdf"; without a
            // filename the source's own name is used.
            val uriName = if (!filename.isNullOrEmpty()) {
                "$filename.$extension"
            } else {
                getFileName(context, uri)!!
            }
            // "photo.jpg" splits into prefix "photo" and ext ".jpg". The millisecond suffix keeps
            // the temp name unique before it is renamed back to "photo.jpg".
            val splitPos = uriName.lastIndexOf(".")
            val prefix: String
            val ext: String
            if (splitPos != -1) {
                prefix = uriName.substring(0, splitPos)
                ext = uriName.substring(splitPos)
            } else {
                prefix = uriName
                ext = ""
            }
            // createTempFile rejects prefixes shorter than three characters; that exception lands
            // in the catch below.
            val file = File.createTempFile("${prefix}_${System.currentTimeMillis()}", ext)
            val finalFile = renameFile(file, uriName)
            finalFile.deleteOnExit()

            // If opening fails, fileOS is null, and the first write throws inside the try, so the
            // method returns null.
            fileOS = try {
                FileOutputStream(finalFile)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                null
            }
            if (fileIS != null) {
                val buffer = ByteArray(4 * 1024)
                while (true) {
                    val length = fileIS.read(buffer)
                    if (-1 == length) {
                        break
                    } else {
                        fileOS!!.write(buffer, 0, length)
                    }
                }
                fileIS.close()
            }
             fileOS?.close()
            return finalFile
        } catch (e: Exception) {
            Timber.e(FileSystemReadException(e))
            return null
        } finally {
            // The finally block closes both streams again and ignores any close errors, so streams
            // opened before a failure are still released.
            try { fileIS?.close() } catch (e: Exception) { }
            try { fileOS?.close() } catch (e: Exception) { }
        }
    }
}

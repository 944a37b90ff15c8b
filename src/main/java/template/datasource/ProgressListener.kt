package template.datasource

import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.OnProgressListener

/**
 * Tells [onProgress] the fraction of a Storage download received so far.
 */
class ProgressListener(private val onProgress: ((Float) -> Unit)?) : OnProgressListener<FileDownloadTask.TaskSnapshot> {

    override fun onProgress(snapshot: FileDownloadTask.TaskSnapshot) {
        onProgress?.invoke(snapshot.bytesTransferred.toFloat() / snapshot.totalByteCount)
    }
}

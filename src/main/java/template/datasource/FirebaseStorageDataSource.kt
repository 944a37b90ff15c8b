/*
 * Wraps Firebase Storage calls that upload, download or delete a file at a path under a given
 * storage reference. Each method resolves the path with child() and starts the operation. Upload
 * and download return their task without waiting for it. An exception thrown while the operation
 * is being started is wrapped in a matching app exception.
 */
package template.datasource

import android.content.Context
import android.net.Uri
import app.exception.FirebaseDeleteFileException
import app.exception.FirebaseDownloadFileException
import app.exception.FirebaseUploadFileException
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File

class FirebaseStorageDataSource(context: Context) {

    /**
     * Upload a file to Firebase storage
     */
    @Suppress("UNUSED")
    fun uploadFile(
        firebaseFilePath: String,
        file: File,
        firebaseReference: StorageReference,
        onProgress: ((Float) -> Unit)? = null
    ): UploadTask {
        val uploadTask: UploadTask
        try {
            val fromFile = Uri.fromFile(file)
            val storageRef = firebaseReference.child(firebaseFilePath)
            // putFile only starts the upload. Success or failure arrives later on the returned
            // task and never passes through this catch, so callers must attach listeners to learn
            // the outcome.
            uploadTask = storageRef.putFile(fromFile)
        } catch (e: Exception) {
            throw FirebaseUploadFileException(e)
        }
        return uploadTask
    }


    /**
     * Download a file from Firebase storage
     */
    fun downloadFile(
        firebaseFilePath: String,
        file: File,
        firebaseReference: StorageReference,
        onProgress: ((Float) -> Unit)?
    ): FileDownloadTask {
        val downloadTask: FileDownloadTask
        try {
            val storageRef = firebaseReference.child(firebaseFilePath)
            downloadTask = storageRef.getFile(file)
            // Progress events from the task go to a ProgressListener built from onProgress, which
            // may be null.
            downloadTask.addOnProgressListener(ProgressListener(onProgress))
        } catch (e: Exception) {
            throw FirebaseDownloadFileException(e)
        }
        return downloadTask
    }

    /**
     * Delete file from Firebase
     */
    @Suppress("UNUSED")
    fun deleteFile(
        firebaseFilePath: String,
        firebaseReference: StorageReference
    ) {
        try {
            val storageRef = firebaseReference.child(firebaseFilePath)
            // delete() returns a Task that is dropped here, so only exceptions thrown while
            // issuing the call reach the catch below.
            storageRef.delete()
        } catch (e: Exception) {
            throw FirebaseDeleteFileException(e)
        }
    }

}

// Stands in for Firebase Storage (com.google.firebase.storage.FileDownloadTask): getFile's copy of
// a stored object out of the bucket folder (see StorageTask).
package com.google.firebase.storage

class FileDownloadTask internal constructor() : StorageTask<FileDownloadTask.TaskSnapshot>(::TaskSnapshot) {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)
}

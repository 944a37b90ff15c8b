// Stands in for Firebase Storage (com.google.firebase.storage.UploadTask): putFile's copy of a
// local file into the bucket folder (see StorageTask).
package com.google.firebase.storage

class UploadTask internal constructor() : StorageTask<UploadTask.TaskSnapshot>(::TaskSnapshot) {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)
}

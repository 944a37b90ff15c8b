// Stands in for Firebase Storage (com.google.firebase.storage.FirebaseStorage): each bucket is a
// folder under the system property stubs.storage.dir (default <java.io.tmpdir>/stubs-storage).
// A bucket folder is filled from the class path folder storage/<bucket>/ (stubs/data) when it is
// first made.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.Executors

class FirebaseStorage private constructor(internal val bucket: String) {

    /** Kept as set; files on this machine are read once, with nothing to retry. */
    var maxDownloadRetryTimeMillis: Long = 600_000L

    internal val directory: File = File(root, bucket).also { dir ->
        if (!dir.exists()) {
            FirebaseStorage::class.java.classLoader?.getResource("storage/$bucket")
                ?.let { File(it.toURI()).copyRecursively(dir) }
            dir.mkdirs()
        }
    }

    val reference: StorageReference
        get() = StorageReference(this, "")

    /** Runs [work] on the storage thread; the task's listeners run on the main thread by default. */
    internal fun <T> call(work: () -> T): Task<T> = Tasks.call(executor, work)

    companion object {
        private const val DEFAULT_BUCKET = "default"
        private val instances = HashMap<String, FirebaseStorage>()
        internal val executor = Executors.newSingleThreadExecutor { Thread(it, "storage").apply { isDaemon = true } }
        private val root: File
            get() = File(System.getProperty("stubs.storage.dir") ?: File(System.getProperty("java.io.tmpdir"), "stubs-storage").path)

        @JvmStatic
        fun getInstance(): FirebaseStorage = getInstance("gs://$DEFAULT_BUCKET")

        /** [url] is gs://<bucket>; one instance a bucket, as the SDK keeps. */
        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseStorage {
            val bucket = url.removePrefix("gs://").trimEnd('/')
            return instances.getOrPut(bucket) { FirebaseStorage(bucket) }
        }
    }
}

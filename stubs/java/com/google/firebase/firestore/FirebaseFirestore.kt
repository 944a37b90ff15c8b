// Stands in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): each document is
// a JSON file <root>/<collection>/<document>.json, the root being the system property
// stubs.firestore.dir (default <java.io.tmpdir>/stubs-firestore). The root is filled from the class
// path folder firestore/ (stubs/data) when it is first made.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.Executors

class FirebaseFirestore private constructor(internal val directory: File) {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Runs [work] on the Firestore thread; the task's listeners run on the main thread by default. */
    internal fun <T> call(work: () -> T): Task<T> = Tasks.call(executor, work)

    companion object {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "firestore").apply { isDaemon = true } }
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: run {
            val root = File(System.getProperty("stubs.firestore.dir") ?: File(System.getProperty("java.io.tmpdir"), "stubs-firestore").path)
            if (!root.exists()) {
                FirebaseFirestore::class.java.classLoader?.getResource("firestore")?.let { File(it.toURI()).copyRecursively(root) }
                root.mkdirs()
            }
            FirebaseFirestore(root).also { instance = it }
        }
    }
}

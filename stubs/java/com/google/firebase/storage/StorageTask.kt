// Stands in for Firebase Storage (com.google.firebase.storage.StorageTask): a file copy on the
// storage thread, seen as a Task (play-services-tasks) with progress listeners and cancel().
// Listeners without an executor run on the main thread, as the SDK's do.
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

abstract class StorageTask<T> internal constructor(private val snapshot: (Long, Long) -> T) : Task<T>() {

    private val cancellation = CancellationTokenSource()
    private val completion = TaskCompletionSource<T>(cancellation.token)
    private val task = completion.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in T>>()
    private val mainThread = Handler(Looper.getMainLooper())

    /** Copies [from] to [to] in chunks, telling the progress listeners after each chunk. */
    internal fun start(from: File, to: File) {
        FirebaseStorage.executor.execute {
            try {
                val total = from.length()
                var done = 0L
                var last = snapshot(0, total)
                val part = File(to.path + ".part").apply { parentFile?.mkdirs() }
                from.inputStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!isCanceled) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            done += count
                            last = snapshot(done, total).also { s -> mainThread.post { progressListeners.forEach { it.onProgress(s) } } }
                        }
                    }
                }
                if (isCanceled) part.delete() else {
                    Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    completion.trySetResult(last)
                }
            } catch (e: Exception) {
                completion.trySetException(e)
            }
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<in T>): StorageTask<T> = apply { progressListeners.add(listener) }

    /** Stops the copy after its current chunk; false when the task has already finished. */
    fun cancel(): Boolean {
        if (task.isComplete) return false
        cancellation.cancel()
        return true
    }

    override fun isComplete(): Boolean = task.isComplete
    override fun isSuccessful(): Boolean = task.isSuccessful
    override fun isCanceled(): Boolean = task.isCanceled
    override fun getResult(): T = task.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): T = task.getResult(exceptionType)
    override fun getException(): Exception? = task.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> = apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>): Task<T> = apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> = apply { task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<T> = apply { task.addOnFailureListener(activity, listener) }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> = apply { task.addOnCompleteListener(executor, listener) }
}

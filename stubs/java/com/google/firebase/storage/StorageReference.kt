// Stands in for Firebase Storage (com.google.firebase.storage.StorageReference): an object path in
// a bucket of the local FirebaseStorage stand-in; the object is the file <bucket folder>/<path>.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    internal val file: File
        get() = File(storage.directory, path)

    fun child(pathString: String): StorageReference =
        StorageReference(storage, "$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putFile(uri: Uri): UploadTask = UploadTask().apply { start(File(uri.path!!), file) }

    fun getFile(destinationFile: File): FileDownloadTask = FileDownloadTask().apply { start(file, destinationFile) }

    /** A file: Uri of the stored object; fails when there is no object at this path. */
    val downloadUrl: Task<Uri>
        get() = storage.call { file.takeIf { it.isFile }?.let { Uri.fromFile(it) } ?: throw FileNotFoundException(toString()) }

    fun delete(): Task<Void?> = storage.call<Void?> {
        if (!file.delete()) throw FileNotFoundException(toString())
        null
    }

    override fun equals(other: Any?): Boolean =
        other is StorageReference && other.storage === storage && other.path == path

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = "gs://${storage.bucket}/$path"
}

// Stands in for Firebase Storage (com.google.firebase.storage.OnProgressListener): told of a
// transfer's progress by the local UploadTask and FileDownloadTask stand-ins.
package com.google.firebase.storage

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

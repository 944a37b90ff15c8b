// Stands in for Cloud Firestore (com.google.firebase.firestore.CollectionReference): a folder of
// JSON documents in the local FirebaseFirestore stand-in.
package com.google.firebase.firestore

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

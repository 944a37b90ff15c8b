// Stands in for Cloud Firestore (com.google.firebase.firestore.DocumentSnapshot): a document's
// fields as read from its JSON file; null data when the document does not exist.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?)

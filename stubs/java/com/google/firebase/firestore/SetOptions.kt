// Stands in for Cloud Firestore (com.google.firebase.firestore.SetOptions): merge() is the one
// option the app passes to DocumentReference.set.
package com.google.firebase.firestore

class SetOptions private constructor() {

    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

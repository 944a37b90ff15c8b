// Stand-in for firebase-common-ktx's Firebase object (not served; firebase-common 19.5.0 lacks
// it): the receiver of the Firebase.auth / .analytics / .remoteConfig accessors.
package com.google.firebase.ktx

object Firebase

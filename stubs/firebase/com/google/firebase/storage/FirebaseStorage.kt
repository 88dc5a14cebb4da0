// Stand-in for firebase-storage, which no registry here serves: only the members this app names.
// Receipts go through the app's own backend, so nothing is stored here.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

// Stand-in for firebase-auth, which no registry here serves: only the members this app names.
// Sign-in runs through the app's own backend, so this keeps just the listener set.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableSetOf<AuthStateListener>()

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

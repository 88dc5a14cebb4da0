// Stand-in for firebase-firestore, which no registry here serves: only the types and members this
// app names. The app keeps its data in its own backend; nothing here talks to a server.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Stops a listener; the app builds its own for the polling chat. */
fun interface ListenerRegistration {
    fun remove()
}

class DocumentReference(val id: String)

class DocumentSnapshot(val id: String, private val data: Map<String, Any?>) {
    fun getString(field: String): String? = data[field] as? String
    fun getTimestamp(field: String): Timestamp? = data[field] as? Timestamp
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

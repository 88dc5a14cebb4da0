// Stand-in for firebase-functions, which no registry here serves: only the members this app
// names. There are no Cloud Functions behind it, so every call fails with that reason.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor(val region: String) {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = FirebaseFunctions(region)
    }
}

class HttpsCallableReference(val name: String) {
    fun call(data: Any? = null): Task<HttpsCallableResult> =
        Tasks.forException(IllegalStateException("Cloud Functions are not available: $name"))
}

class HttpsCallableResult(val data: Any?)

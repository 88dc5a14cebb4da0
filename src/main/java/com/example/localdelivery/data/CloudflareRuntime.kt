/*
 * Holds the process-wide client, session store and application context, which initialize builds
 * once; later calls return at once. Initialization also starts Firebase, throws unless the
 * Firebase project id matches the expected value, and then syncs the current push token.
 */
package com.example.localdelivery.data

import android.content.Context
import com.example.localdelivery.FcmTokenRepository
import com.google.firebase.FirebaseApp

object CloudflareRuntime {
    lateinit var client: CloudflareClient
        private set
    lateinit var sessions: CloudflareSessionStore
        private set
    lateinit var context: Context
        private set

    @Synchronized
    fun initialize(context: Context) {
        if (::client.isInitialized) return
        this.context = context.applicationContext
        sessions = CloudflareSessionStore(this.context)
        client = CloudflareClient(sessions)
        val projectId = FirebaseApp.initializeApp(this.context)?.options?.projectId
        if (projectId != "YOUR_FIREBASE_PROJECT_ID") {
            throw IllegalStateException("إعداد مزوّد التنبيهات لا يطابق مشروع HGO")
        }
        FcmTokenRepository.syncCurrentToken()
    }
}

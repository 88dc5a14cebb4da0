/*
 * Registers the device's FCM token with the Cloudflare backend, but only after the earlier token
 * has been deleted once. The synchronized sync routine first deletes the existing token. It then
 * records success in the "hgo-cloudflare-push" preferences and fetches a fresh token for
 * saveToken. saveToken posts the token on an IO coroutine while the captured session is unexpired
 * and still current.
 */
package com.example.localdelivery

import android.content.Context
import android.util.Log
import com.example.localdelivery.data.CloudflareRuntime
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * يسجل توكن إشعارات FCM لدى خادم Cloudflare للجلسة الحالية،
 * بعد حذف التوكن القديم مرة واحدة.
 */
object FcmTokenRepository {

    private const val TAG = "FCM_TOKEN"
    /**
     * SupervisorJob keeps one failed registration from cancelling later launches on this scope.
     */
    private val cloudScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Blocks a second deletion while one is pending; read and written only under the object's
     * lock.
     */
    private var retiringLegacyToken = false

    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    @Synchronized
    private fun syncCloudflareToken() {
        val firebaseApp = FirebaseApp.getApps(CloudflareRuntime.context).firstOrNull()
        // Returns unless a Firebase app exists and its project id matches this constant.
        if (firebaseApp == null || firebaseApp.options.projectId != "YOUR_FIREBASE_PROJECT_ID") return
        val firebaseMessaging = FirebaseMessaging.getInstance()
        val securePreferences = CloudflareRuntime.context.getSharedPreferences("hgo-cloudflare-push", Context.MODE_PRIVATE)
        if (!securePreferences.getBoolean("legacyTokenRetired", false)) {
            if (retiringLegacyToken) return
            retiringLegacyToken = true
            // Auto-init stays off during deletion so no new token is generated before the old one
            // is gone.
            firebaseMessaging.isAutoInitEnabled = false
            firebaseMessaging.deleteToken().addOnCompleteListener { deletion ->
                synchronized(FcmTokenRepository) { retiringLegacyToken = false }
                // commit writes synchronously; if deletion or the write fails, the flag stays
                // false and the next sync retries.
                if (deletion.isSuccessful && securePreferences.edit().putBoolean("legacyTokenRetired", true).commit()) {
                    firebaseMessaging.isAutoInitEnabled = true
                    firebaseMessaging.token.addOnSuccessListener(::saveToken)
                }
            }
            return
        }
        firebaseMessaging.isAutoInitEnabled = true
        firebaseMessaging.token.addOnSuccessListener(::saveToken)
    }

    fun syncCurrentToken() {
        syncCloudflareToken()
    }

    fun saveToken(token: String) {
        if (token.isBlank()) return
        val securePreferences = CloudflareRuntime.context.getSharedPreferences("hgo-cloudflare-push", Context.MODE_PRIVATE)
        // A token arriving before retirement is dropped, and retirement is started instead.
        if (!securePreferences.getBoolean("legacyTokenRetired", false)) {
            syncCloudflareToken()
            return
        }
        val session = CloudflareRuntime.sessions.state.value ?: return
        if (session.expiresAt <= System.currentTimeMillis()) return
        cloudScope.launch {
            // Rechecks on the IO thread that the session was not replaced or cleared since launch.
            if (CloudflareRuntime.sessions.state.value?.token != session.token) return@launch
            try {
                CloudflareRuntime.client.request("/push/register", JSONObject().put("token", token))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Failures are only logged; no retry is scheduled here.
                Log.w(TAG, "تعذر تحديث تسجيل التنبيهات؛ سيعاد عند فتح التطبيق")
            }
        }
    }
}

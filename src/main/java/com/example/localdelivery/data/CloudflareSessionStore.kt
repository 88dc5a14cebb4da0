/*
 * Holds the signed-in session in a private SharedPreferences file and publishes it as a StateFlow.
 * The flow starts with whatever is stored when the store is built; save and clear write with
 * commit, which blocks until the file is written, and only then publish the new value. Both are
 * synchronized, so each write and its publish finish before the other method starts.
 */
package com.example.localdelivery.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Keeps the signed-in session in SharedPreferences, so it survives a restart. */
class CloudflareSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("hgo-cloudflare-session", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(read())
    val state: StateFlow<CloudflareSession?> = mutable

    private fun read(): CloudflareSession? {
        // With no token stored there is no session; any other missing field reads as an empty
        // string or 0.
        val token = preferences.getString("token", null) ?: return null
        return CloudflareSession(
            token,
            preferences.getString("uid", "").orEmpty(),
            preferences.getLong("expiresAt", 0),
            preferences.getString("refreshToken", "").orEmpty(),
            preferences.getLong("refreshExpiresAt", 0),
        )
    }

    @Synchronized
    fun save(session: CloudflareSession) {
        preferences.edit().putString("token", session.token).putString("uid", session.uid)
            .putLong("expiresAt", session.expiresAt).putString("refreshToken", session.refreshToken)
            .putLong("refreshExpiresAt", session.refreshExpiresAt).commit()
        mutable.value = session
    }

    @Synchronized
    fun clear() {
        // Clears the whole preferences file, not just the session keys.
        preferences.edit().clear().commit()
        mutable.value = null
    }
}

package com.example.localdelivery.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Shows each notification id at most once per signed-in session uid.
 *
 * The session uid is part of the stored key, so markers recorded for one
 * account do not apply to another.
 */
class CloudflareNotificationInbox(context: Context) {
    private val preferences =
        context.getSharedPreferences("hgo-cloudflare-notification-inbox", Context.MODE_PRIVATE)

    fun display(
        session: CloudflareSession?,
        recipientUid: String?,
        notificationId: String?,
        now: Long = System.currentTimeMillis(),
        show: () -> Boolean,
    ): Boolean = synchronized(lock) {
        val authenticated = session
            ?.takeIf { it.expiresAt > now && recipientUid == it.uid }
            ?: return@synchronized false
        if (notificationId.isNullOrBlank() || notificationId.length > 256) return@synchronized false
        val seenKey = "${authenticated.uid}:$notificationId"
        // A corrupt stored list counts as empty, so every id shows again.
        val array = runCatching { JSONArray(preferences.getString("seen", "[]")) }.getOrElse { JSONArray() }
        val seen = List(array.length()) { index -> array.getString(index) }
        if (seenKey in seen) return@synchronized false
        // An id is recorded only after show() succeeds, so a failed display can be retried.
        if (!show()) return@synchronized false
        // Keeping only the latest 200 bounds storage. Older ids can show again.
        val next = (seen + seenKey).takeLast(200)
        preferences.edit().putString("seen", JSONArray(next).toString()).commit()
        true
    }

    companion object {
        private val lock = Any()
    }
}

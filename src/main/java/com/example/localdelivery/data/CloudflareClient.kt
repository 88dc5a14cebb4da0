/*
 * Sends JSON and byte requests to the backend under base plus "/v1" and keeps the stored session
 * usable along the way. Each public call first asks activeSession for a session: it returns the
 * stored one or refreshes it under a mutex. The call then goes through exchange, which makes one
 * blocking HttpURLConnection call on the IO dispatcher. CloudflareSessionStore is the shared
 * state: exchange and activeSession clear it on matching 401s, a refresh saves into it, and logout
 * always clears it. Login and register only return their session.
 */
package com.example.localdelivery.data

import android.provider.Settings
import com.example.localdelivery.domain.CloudflareEndpoint
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CloudflareClient(private val sessions: CloudflareSessionStore) {
    // The JVM property hgo.endpoint points runs and tests at another backend, such as the stand-in.
    private val base = CloudflareEndpoint.normalize(System.getProperty("hgo.endpoint") ?: "https://delivery-staging.example")
    /**
     * Lets one refresh run at a time, so concurrent callers near expiry do not each spend the same
     * refresh token; a waiting caller then sees the newly saved session.
     */
    private val refreshMutex = Mutex()
    /**
     * Empty string when no session is stored.
     */
    val uid: String get() = sessions.state.value?.uid.orEmpty()

    private suspend fun exchange(path: String, method: String, body: ByteArray?, contentType: String, bearer: String?): ByteArray = withContext(Dispatchers.IO) {
        // The path must start with exactly one slash and contain no '#'; otherwise an
        // IllegalArgumentException is thrown before any connection opens.
        require(path.startsWith("/") && !path.startsWith("//") && '#' !in path)
        val connection = URL("$base/v1$path").openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx status lands in the non-2xx branch and is
                // thrown as HgoApiException.
                instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 20_000
                requestMethod = method; setRequestProperty("Accept", "application/json")
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                if (body != null) { setRequestProperty("Content-Type", contentType); doOutput = true; outputStream.use { it.write(body) } }
            }
            val code = connection.responseCode
            // errorStream can be null; the null-safe read below then breaks at once and raw stays
            // empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream.use { input -> ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(8 * 1024)
                // Caps the total body at 3,000,000 bytes: with 2,995,000 already buffered, a
                // further 8192-byte read fails the require with IllegalArgumentException, not
                // HgoApiException.
                while (true) { val read = input?.read(buffer) ?: break; if (read < 0) break; require(output.size() + read <= 3_000_000) { "استجابة الخادم أكبر من الحد المسموح" }; output.write(buffer, 0, read) }
            }.toByteArray() }
            if (code !in 200..299) {
                // Only clear the stored session if it still holds the rejected token.
                if (code == 401 && bearer != null && sessions.state.value?.token == bearer) sessions.clear()
                // Yields "" when the body is empty, is not a JSON object or has no "error" field.
                val server = runCatching { JSONObject(raw.decodeToString()).optString("error") }.getOrDefault("")
                throw HgoApiException(code, server)
            }
            raw
        } finally { connection.disconnect() }
    }

    private fun deviceHash(): String {
        val id = Settings.Secure.getString(CloudflareRuntime.context.contentResolver, Settings.Secure.ANDROID_ID)
        require(!id.isNullOrBlank()) { "تعذر التحقق من معرّف الجهاز" }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private suspend fun activeSession(): CloudflareSession {
        refreshMutex.withLock {
            val old = sessions.state.value ?: throw HgoApiException(401, "SESSION_EXPIRED")
            // No network call while more than 60 s remain: expiresAt at now+90 s returns old,
            // while now+30 s goes on to refresh.
            if (old.expiresAt > System.currentTimeMillis() + 60_000) return old
            // A missing refresh token is stored as "" by login or register, so such sessions end
            // here once the access token nears expiry.
            if (old.refreshToken.isBlank() || old.refreshExpiresAt <= System.currentTimeMillis()) {
                sessions.clear(); throw HgoApiException(401, "SESSION_EXPIRED")
            }
            return try {
                val body = JSONObject().put("refreshToken", old.refreshToken).put("deviceHash", deviceHash()).toString().toByteArray()
                // Sent without a bearer, so exchange's own 401 clearing does not apply; the catch
                // below handles it. JSON or IO errors pass through without clearing.
                val response = JSONObject(exchange("/auth/refresh", "POST", body, "application/json", null).decodeToString())
                CloudflareSession(
                    response.getString("token"), response.getString("uid"), response.getLong("expiresAt"),
                    response.getString("refreshToken"), response.getLong("refreshExpiresAt")
                ).also(sessions::save)
            } catch (error: HgoApiException) {
                // Only a 401 for the same refresh token clears the stored session.
                if (error.status == 401 && sessions.state.value?.refreshToken == old.refreshToken) sessions.clear()
                throw error
            }
        }
    }

    suspend fun request(path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val session = if (authenticated) activeSession() else null
        // Uses GET without a body and POST with one; a reply that is not a JSON object throws
        // JSONException.
        return JSONObject(exchange(path, if (body == null) "GET" else "POST", body?.toString()?.toByteArray(), "application/json", session?.token).decodeToString())
    }

    suspend fun requestUnauthenticated(path: String, body: JSONObject): JSONObject = request(path, body, authenticated = false)

    /**
     * Returns the new account's session; like login, the caller stores it.
     */
    suspend fun register(email: String, password: String, phone: String, accountType: String, acceptedDocuments: List<String>): CloudflareSession {
        // acceptTerms is always sent as true.
        val body = JSONObject().put("email", email).put("password", password).put("phone", phone).put("accountType", accountType)
            .put("acceptTerms", true).put("acceptedDocuments", org.json.JSONArray(acceptedDocuments))
        val response = requestUnauthenticated("/auth/register", body)
        // The refresh fields are optional: absent values become "" and 0.
        return CloudflareSession(response.getString("token"), response.getString("uid"), response.getLong("expiresAt"), response.optString("refreshToken"), response.optLong("refreshExpiresAt"))
    }

    suspend fun login(email: String, password: String): CloudflareSession {
        // The caller stores the session, and only after a complete response is parsed.
        val body = JSONObject().put("email", email.trim()).put("password", password).put("deviceHash", deviceHash())
        val response = request("/auth/login", body, authenticated = false)
        return CloudflareSession(
            response.getString("token"),
            response.getString("uid"),
            response.getLong("expiresAt"),
            response.optString("refreshToken"),
            response.optLong("refreshExpiresAt")
        )
    }

    suspend fun logout() {
        // Server-side logout is best effort; the local session is always cleared.
        val current = runCatching { activeSession() }.getOrNull()
        // NonCancellable lets the logout request finish even when the caller is cancelled; its
        // failure is ignored.
        if (current != null) withContext(NonCancellable) { runCatching { exchange("/auth/logout", "POST", "{}".toByteArray(), "application/json", current.token) } }
        sessions.clear()
    }

    suspend fun bytes(path: String, upload: ByteArray? = null): ByteArray {
        val session = activeSession()
        // GET without upload, otherwise PUT; the image/jpeg type is only sent with a body.
        return exchange(path, if (upload == null) "GET" else "PUT", upload, "image/jpeg", session.token)
    }
}

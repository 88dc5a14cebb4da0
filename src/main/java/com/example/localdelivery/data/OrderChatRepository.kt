/*
 * Polls an HTTP endpoint for an order's chat messages every 15 seconds and posts new messages to
 * another endpoint, reporting results through callbacks. listen runs a coroutine loop that parses
 * the JSON reply into OrderChatMessage values and returns a registration whose removal cancels
 * that loop. send validates and trims the text, then reuses an operation id held in the shared
 * pending map until the request succeeds. Private helpers turn Firestore snapshots and store
 * outcomes into the same callback shapes.
 */
package com.example.localdelivery.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class OrderChatRepository {
    private val auth by lazy { FirebaseAuth.getInstance() }
    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * The callable client is bound to the us-central1 region, and each lazy property creates its
     * Firebase instance on first use.
     */
    private val functions by lazy { FirebaseFunctions.getInstance("us-central1") }

    // Keeps the operation id per order and message so a retried send reuses it until it succeeds
    private val pending = mutableMapOf<String, String>()

    fun listen(
        orderId: String,
        onMessages: (List<OrderChatMessage>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        // Each listen call gets its own scope, and the registration returned at the end cancels
        // it; Main.immediate runs the callbacks on the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch {
            while (isActive) {
                try {
                    val response = CloudflareRuntime.client.request(
                        "/orders/${URLEncoder.encode(orderId, "UTF-8")}/messages"
                    )
                    val messages = response.getJSONArray("messages")
                    onMessages(
                        (0 until messages.length()).map { index ->
                            val item = messages.getJSONObject(index)
                            OrderChatMessage(
                                id = item.getString("id"),
                                senderId = item.getString("sender_uid"),
                                text = item.getString("message"),
                                createdAt = runCatching {
                                    // The pattern requires milliseconds and a literal Z, so a
                                    // value without milliseconds fails to parse and leaves
                                    // createdAt null instead of failing the batch.
                                    val formatter = SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
                                    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
                                    formatter.parse(item.getString("created_at"))
                                }.getOrNull()?.let { Timestamp(it) }
                            )
                        }
                    )
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop rather than being
                    // reported through onError.
                    throw error
                } catch (error: Exception) {
                    onError(error.message ?: "تعذر تحميل المحادثة")
                }
                // Runs after both success and failure, so an error is retried on the next
                // 15-second cycle; the delay also lets cancellation stop the loop.
                delay(15_000)
            }
        }
        // Removing this registration cancels the scope, which ends polling at the next suspension
        // point.
        return ListenerRegistration { scope.cancel() }
    }

    private fun handleSnapshot(
        onError: (String) -> Unit,
        onMessages: (List<OrderChatMessage>) -> Unit,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.message ?: "تعذر تحميل المحادثة")
            return
        }
        onMessages(
            snapshot?.documents.orEmpty().mapNotNull { document ->
                val senderId = document.getString("senderId") ?: return@mapNotNull null
                val text = document.getString("text") ?: return@mapNotNull null
                OrderChatMessage(document.id, senderId, text, document.getTimestamp("createdAt"))
            }
        )
    }

    fun send(orderId: String, text: String, onResult: (Result<Unit>) -> Unit) {
        // Length is checked before trimming, so surrounding whitespace counts toward the 1000
        // limit, and whitespace-only text is rejected.
        if (text.isBlank() || text.length > 1000) {
            onResult(Result.failure(IllegalArgumentException("اكتب رسالة بين 1 و1000 محرف")))
            return
        }
        val cleanText = text.trim()
        // The key combines the order and the trimmed text, so resending the same text for the same
        // order after a failure reuses the earlier id.
        val operationId = pending.getOrPut("$orderId:$cleanText") { UUID.randomUUID().toString() }
        // The scope is not stored, so nothing outside this method can cancel the request.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            try {
                CloudflareRuntime.client.request("/chats/send", JSONObject()
                    .put("operationId", operationId)
                    .put("orderId", orderId)
                    .put("message", cleanText))
                // Removed only on success; after a failure the id stays so a retry sends the same
                // one.
                pending.remove("$orderId:$cleanText")
                onResult(Result.success(Unit))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onResult(Result.failure(error))
            }
        }
    }

    private fun onMessageStored(
        onResult: (Result<Unit>) -> Unit,
        orderId: String,
        reference: DocumentReference
    ) {
        // Success is reported before the notification call, whose outcome is only logged and never
        // reaches onResult.
        onResult(Result.success(Unit))
        functions.getHttpsCallable("notifyChatMessage")
            .call(hashMapOf("orderId" to orderId, "messageId" to reference.id))
            .addOnSuccessListener { Log.d("HGO_CHAT_FCM", "تم تنفيذ طلب إشعار المحادثة") }
            .addOnFailureListener { error -> Log.e("HGO_CHAT_FCM", "تعذر إرسال إشعار المحادثة", error) }
    }

    private fun onMessageStoreFailed(onResult: (Result<Unit>) -> Unit, error: Exception) {
        onResult(Result.failure(error))
    }
}

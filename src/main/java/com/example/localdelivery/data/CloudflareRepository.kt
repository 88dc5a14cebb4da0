/*
 * Talks to the cloud backend through the shared runtime client and mirrors the server's state into
 * a StateFlow, with the local order draft from preferences layered on top. Typed commands go
 * through execute, which serializes them, picks an endpoint and keeps a per-request operation id,
 * so a failed call retried with the same content reuses that id. Other calls go through rpc to the
 * generic action endpoint with a fresh id each time. A Mutex serializes state loads and command
 * execution, and sync failures surface through syncError.
 */
package com.example.localdelivery.data

import android.content.Context
import android.content.SharedPreferences

import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.HgoPendingCommission
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.SubmitOffer

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject

import org.json.JSONArray
import org.json.JSONException

/**
 * Converts a JSONObject into a map, turning JSONObject.NULL into null and nested objects into
 * nested maps. Arrays become lists of the elements as opt returns them, so objects inside arrays
 * stay JSONObject.
 */
@Throws(JSONException::class)
private fun asMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
    when (val value = json.get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> asMap(value)
        is JSONArray -> List(value.length()) { index -> value.opt(index) }
        else -> value
    }
}

@Throws(JSONException::class)
private fun asMaps(json: JSONArray): List<Map<String, Any?>> =
    List(json.length()) { index -> asMap(json.getJSONObject(index)) }

class CloudflareRepository(context: Context) : CloudOperations {
    private val client = CloudflareRuntime.client
    /**
     * Stores the order draft per device uid and the pending operation ids used by execute.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("hgo-cloudflare-drafts", Context.MODE_PRIVATE)
    /**
     * Ignores unknown keys from the server, and replaces nulls or unknown enum values with the
     * field's default where one exists.
     */
    private val codec = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val mutable = MutableStateFlow(DemoState())
    override val state: StateFlow<DemoState> = mutable
    private val problem = MutableStateFlow<String?>(null)
    override val syncError: StateFlow<String?> = problem
    /**
     * Kotlin's Mutex is not reentrant, so code already holding it must call readState directly,
     * never load or refresh.
     */
    private val lock = Mutex()
    override val deviceUid: String get() = client.uid

    /**
     * Replaces the whole state with the server copy but keeps the draft from preferences, falling
     * back to an empty draft when none is stored or it fails to decode. Cancellation is rethrown
     * untouched; other failures set syncError and are rethrown, while a success clears it.
     */
    private suspend fun readState() {
        try {
            val value = client.request("/mobile/state")
            val parsed = codec.decodeFromString<DemoState>(value.toString())
            val draft = runCatching {
                codec.decodeFromString<OrderDraft>(preferences.getString("draft-$deviceUid", "{}")!!)
            }.getOrDefault(OrderDraft())
            mutable.value = parsed.copy(draft = draft)
            problem.value = null
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            problem.value = e.message ?: "تعذر تحديث البيانات"
            throw e
        }
    }
    override suspend fun load() = lock.withLock { readState() }
    override suspend fun refresh() = lock.withLock { readState() }

    override suspend fun saveDraft(draft: OrderDraft) {
        // The write must commit before the in-memory draft changes; a failed commit throws and
        // leaves the state as it was.
        check(preferences.edit().putString("draft-$deviceUid", codec.encodeToString(draft)).commit())
        mutable.value = mutable.value.copy(draft = draft)
    }

    override suspend fun execute(actor: Actor, command: Command): Outcome = lock.withLock {
        // Rejects a command whose actor is not the signed-in device uid.
        require(actor.id == deviceUid && deviceUid.isNotBlank()) { "هوية العملية لا تطابق الحساب" }
        val body = JSONObject(codec.encodeToString(command))
        val path = when (command) {
            is PublishOrder -> "/orders"
            is SubmitOffer -> "/offers"
            is AcceptOffer -> "/offers/accept"
            is AdvanceOrder -> "/orders/advance"
            is CancelOrder -> "/orders/cancel"
            else -> "/mobile/action"
        }
        // Commands without a dedicated endpoint name their action in the body; any other command
        // type throws here before a request is made.
        if (path == "/mobile/action") body.put("action", when (command) {
            is RecordPurchase -> "RecordPurchase"; is ConfirmDelivery -> "ConfirmDelivery"
            is ReportCash -> "ReportCash"; is ConfirmCash -> "ConfirmCash"; is RateOrder -> "RateOrder"
            else -> error("عملية غير مدعومة")
        })
        if (command is SubmitOffer || command is AcceptOffer) body.put("rewardsVersion", 1)
        // The operation id is dropped before hashing so that the digest depends only on the path
        // and content, including the action and rewardsVersion fields added above. For example,
        // two PublishOrder commands with identical fields but different ids produce the same
        // digest.
        body.remove("operationId")
        val digest = MessageDigest.getInstance("SHA-256").digest("$path$body".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The operation id is stored per request hash until the request succeeds.
        val key = "pending-$deviceUid-$digest"
        // If an earlier attempt with the same digest failed, its stored id is reused; otherwise
        // the command's own id is saved first, so a crash or network failure after sending still
        // leaves it for the retry.
        val operationId = preferences.getString(key, null) ?: command.operationId.also { check(preferences.edit().putString(key, it).commit()) }
        body.put("operationId", operationId)
        val value = client.request(path, body)
        // This line is reached only when the request did not throw, so the pending id is cleared
        // only after success.
        check(preferences.edit().remove(key).commit())
        // A published order clears the saved draft.
        if (command is PublishOrder) saveDraft(OrderDraft())
        val id = value.optString("orderId").ifBlank { value.optString("id") }
        // The command has already succeeded, so a failed state reload does not fail it; the
        // outcome then carries the previously held state.
        try {
            readState()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // readState already reports the failure through syncError.
        }
        // Falls back to the orderId sent in the request when the response carries neither orderId
        // nor id.
        val outcomeId = id.ifBlank { body.optString("orderId") }
        Outcome(mutable.value, outcomeId, value.optString("message").ifBlank { "تم حفظ العملية" })
    }

    /**
     * Mutates the given object by adding the action name and a new random operation id, so unlike
     * execute, a retry is sent as a new operation.
     */
    suspend fun rpc(action: String, data: JSONObject = JSONObject()): JSONObject =
        client.request("/mobile/action", data.put("action", action).put("operationId", UUID.randomUUID().toString()))

    /**
     * Only the device's own uid is accepted as recipient, and the state is reloaded after the
     * call.
     */
    override suspend fun markRead(recipient: String) { require(recipient == deviceUid); rpc("MarkRead"); refresh() }

    override suspend fun submitPartnerApplication(application: PartnerApplication) {
        rpc("SubmitApplication", JSONObject().put("application", JSONObject(codec.encodeToString(application))))
        refresh()
    }

    override suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus) {
        rpc("ReviewApplication", JSONObject().put("id", id).put("status", status.name)); refresh()
    }

    /**
     * Only clears the saved draft; server state is left untouched.
     */
    override suspend fun reset() {
        saveDraft(OrderDraft())
    }

    override suspend fun getHgoCourierDebt(): HgoCourierDebt =
        codec.decodeFromString(rpc("CourierDebt").toString())

    override suspend fun getHgoCourierPendingCommissions(): List<HgoPendingCommission> {
        // Each item is decoded separately; a response without an items array throws JSONException.
        val values = rpc("PendingCommissions").getJSONArray("items")
        return (0 until values.length()).map { index ->
            codec.decodeFromString(values.getJSONObject(index).toString())
        }
    }

    override suspend fun createHgoCourierShamCashRequest(orderId: String): Map<String, Any?> =
        asMap(rpc("CreateCommissionRequest", JSONObject().put("orderId", orderId)))

    override suspend fun submitHgoCourierShamCashTransfer(
        requestId: String,
        transferReference: String,
        payerNote: String,
    ): Map<String, Any?> = asMap(
        rpc(
            "SubmitCommissionTransfer",
            JSONObject()
                .put("requestId", requestId)
                .put("transferReference", transferReference)
                .put("payerNote", payerNote),
        ),
    )

    override suspend fun approveHgoCommission(orderId: String, verifiedDeliveryFee: Long): Map<String, Any?> =
        asMap(
            rpc(
                "ApproveCommission",
                JSONObject()
                    .put("orderId", orderId)
                    .put("verifiedDeliveryFee", verifiedDeliveryFee),
            ),
        )

    override suspend fun getAdminShamCashTransfers(): List<Map<String, Any?>> =
        asMaps(rpc("AdminTransfers").getJSONArray("items"))

    override suspend fun reviewHgoShamCashTransfer(
        requestId: String,
        decision: String,
        adminNote: String,
    ): Map<String, Any?> = asMap(
        rpc(
            "ReviewTransfer",
            JSONObject()
                .put("requestId", requestId)
                .put("decision", decision)
                .put("adminNote", adminNote),
        ),
    )

    override suspend fun adminFindUserByHgoId(hgoId: String): Map<String, Any?> =
        asMap(rpc("FindUser", JSONObject().put("hgoId", hgoId)))

    override suspend fun adminUnbindCourierDevice(courierUid: String) {
        rpc("UnbindDevice", JSONObject().put("courierUid", courierUid))
    }

    override suspend fun adminSendUserMessage(recipientId: String, text: String): String =
        rpc("SendAdminMessage", JSONObject().put("recipientId", recipientId).put("text", text))
            .getString("messageId")

    override suspend fun getAdminChatMessages(userId: String): List<Map<String, Any?>> =
        asMaps(rpc("AdminChat", JSONObject().put("userId", userId)).getJSONArray("items"))

    override suspend fun replyToAdminMessage(text: String): String =
        rpc("ReplyToAdmin", JSONObject().put("text", text)).getString("messageId")

    override suspend fun updateCourierLocation(
        orderId: String,
        latitude: Double,
        longitude: Double,
    ) {
        // The order id is URL-encoded so it stays a single path segment. This call goes straight
        // to the client, without an action name or operation id.
        client.request(
            "/mobile/orders/${URLEncoder.encode(orderId, "UTF-8")}/location",
            JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude),
        )
    }
}

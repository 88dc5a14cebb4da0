/*
 * Extends the delivery repository with cloud-only calls: courier location updates, admin device
 * and user management, admin chat, and the commission and cash-transfer flow between couriers and
 * admins. Implementations also expose a sync error stream and a device uid that identifies the
 * signed-in caller.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.HgoPendingCommission
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import java.io.UnsupportedEncodingException

interface CloudOperations : DeliveryRepository {
    /**
     * Carries the latest state sync failure message; null means no current failure.
     */
    val syncError: StateFlow<String?>
    val deviceUid: String
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun updateCourierLocation(orderId: String, latitude: Double, longitude: Double)
    suspend fun adminUnbindCourierDevice(courierUid: String)
    suspend fun getAdminShamCashTransfers(): List<Map<String, Any?>>
    suspend fun getAdminChatMessages(userId: String = ""): List<Map<String, Any?>>
    /**
     * The server response comes back as a loose key-value map rather than a typed model.
     */
    suspend fun approveHgoCommission(orderId: String, verifiedDeliveryFee: Long): Map<String, Any?>
    suspend fun getHgoCourierPendingCommissions(): List<HgoPendingCommission>
    suspend fun getHgoCourierDebt(): HgoCourierDebt
    suspend fun createHgoCourierShamCashRequest(orderId: String): Map<String, Any?>
    suspend fun submitHgoCourierShamCashTransfer(
        requestId: String,
        transferReference: String,
        payerNote: String = "",
    ): Map<String, Any?>
    suspend fun reviewHgoShamCashTransfer(
        requestId: String,
        decision: String,
        adminNote: String = "",
    ): Map<String, Any?>
    @Throws(JSONException::class)
    suspend fun adminFindUserByHgoId(hgoId: String): Map<String, Any?>
    suspend fun adminSendUserMessage(
        recipientId: String,
        text: String,
    ): String

    suspend fun replyToAdminMessage(text: String): String
}

/*
 * Sends an admin's decision on one Sham Cash transfer to the cloud, reports the outcome as a
 * message, then reloads the admin transfer list so the new status shows. adminShamCashTransferRows
 * turns the raw cloud maps into typed rows, using fallback values for missing or mistyped fields.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.reviewAdminShamCashTransfer(
    cloud: CloudOperations,
    requestId: String,
    decision: String,
    adminNote: String
) {
    try {
        cloud.reviewHgoShamCashTransfer(requestId, decision, adminNote)
        // Any decision other than exactly "VERIFY" gets the rejection message.
        messages.emit(
            if (decision == "VERIFY") "تم اعتماد الحوالة وتسويتها" else "تم رفض الحوالة"
        )
        // The list reloads only after the review call succeeds. If the reload alone fails, the
        // error text is shown even though the review went through.
        setAdminShamCashTransfers(adminShamCashTransferRows(cloud))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        messages.emit(errorText(error))
    } finally {
        // Runs on success, failure and cancellation, so busy never stays set.
        setBusy(false)
    }
}

/**
 * The admin's Sham Cash transfer list as rows; missing fields fall back to empty values.
 */
internal suspend fun adminShamCashTransferRows(cloud: CloudOperations): List<AdminShamCashTransfer> =
    cloud.getAdminShamCashTransfers().map { row ->
        AdminShamCashTransfer(
            requestId = row["requestId"] as? String ?: "",
            orderId = row["orderId"] as? String ?: "",
            courierId = row["courierId"] as? String ?: "",
            courierHgoId = row["courierHgoId"] as? String ?: "",
            amount = (row["amount"] as? Number)?.toLong() ?: 0L,
            currency = row["currency"] as? String ?: "SYP",
            transferReference = row["transferReference"] as? String ?: "",
            payerNote = row["payerNote"] as? String ?: "",
            status = row["status"] as? String ?: "",
            submittedAt = (row["submittedAt"] as? Number)?.toLong() ?: 0L
        )
    }

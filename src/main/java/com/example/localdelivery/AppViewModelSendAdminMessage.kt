/*
 * Sends an admin's text to one user. onSent runs only after the send succeeds and the confirmation
 * is emitted.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.sendAdminMessage(
    cloud: CloudOperations,
    recipientId: String,
    cleanText: String,
    onSent: () -> Unit
) {
    try {
        cloud.adminSendUserMessage(recipientId, cleanText)
        messages.emit("تم إرسال الرسالة")
        onSent()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        messages.emit(errorText(error))
    } finally {
        // The sending flag resets in every outcome, including cancellation.
        setAdminMessageSending(false)
    }
}

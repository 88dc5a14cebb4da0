/*
 * Sends a reply to the admin, reports any failure through the model's messages flow, and always
 * clears the sending flag.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations

import java.util.concurrent.CancellationException

internal suspend fun replyToAdminMessage(
    cloud: CloudOperations,
    cleanText: String,
    model: AppViewModel,
    onSent: () -> Unit
) {
    try {
        cloud.replyToAdminMessage(cleanText)
        model.messages.emit("تم إرسال الرد")
        onSent()
        // Reached only when the send did not throw, and only after onSent has run.
        model.loadAdminChat()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        model.messages.emit(model.errorText(error))
    } finally {
        model.adminReplySending = false
    }
}

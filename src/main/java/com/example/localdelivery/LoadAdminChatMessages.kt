/*
 * Fetches a user's admin chat messages, maps each raw record into an AdminChatMessage stored on
 * the model, and reports any failure through the model's messages flow.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations

import java.util.concurrent.CancellationException

internal suspend fun loadAdminChatMessages(
    cloud: CloudOperations,
    userId: String,
    model: AppViewModel
) {
    try {
        // Absent or mistyped fields fall back to empty strings or 0L instead of failing the load.
        model.adminChatMessages = cloud.getAdminChatMessages(userId).map { raw ->
            AppViewModel.AdminChatMessage(
                id = raw["id"] as? String ?: "",
                senderId = raw["senderId"] as? String ?: "",
                recipientId = raw["recipientId"] as? String ?: "",
                senderRole = raw["senderRole"] as? String ?: "",
                text = raw["text"] as? String ?: "",
                createdAt = (raw["createdAt"] as? Number)?.toLong() ?: 0L
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        model.messages.emit(model.errorText(error))
    } finally {
        // Runs on every exit path, including cancellation.
        model.adminChatLoading = false
    }
}

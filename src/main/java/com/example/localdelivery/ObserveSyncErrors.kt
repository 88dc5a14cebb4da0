package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations

internal suspend fun observeSyncErrors(
    cloud: CloudOperations,
    model: AppViewModel
) {
    // Runs until syncError completes or the calling coroutine is cancelled.
    cloud.syncError.collect { error ->
        model.messages.emit(error)
    }
}

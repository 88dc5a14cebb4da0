/*
 * Relays each non-null cloud sync error to the model's messages flow for as long as collection
 * runs.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun observeSyncErrors(
    cloud: CloudOperations,
    model: AppViewModel
) {
    cloud.syncError.filterNotNull().collect { error ->
        model.messages.emit(error)
    }
}

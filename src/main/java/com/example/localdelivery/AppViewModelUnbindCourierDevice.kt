/*
 * Asks the cloud to unbind a courier's device, emits a success or error message, and runs
 * onSuccess only after success.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations

import java.util.concurrent.CancellationException

suspend fun AppViewModel.unbindCourierDeviceWork(
    cloud: CloudOperations,
    courierUid: String,
    onSuccess: () -> Unit,
) {
    try {
        try {
            cloud.adminUnbindCourierDevice(courierUid)
            messages.emit("تم فك ارتباط جهاز المندوب بنجاح")
            onSuccess()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as an error message.
            throw e
        } catch (e: Exception) {
            messages.emit(errorText(e))
        }
    } finally {
        setAdminDeviceUnbindLoading(false)
    }
}

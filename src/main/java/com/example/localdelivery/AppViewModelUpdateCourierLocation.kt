/*
 * Sends one courier location for an order to the cloud and swallows any failure.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudOperations

import java.util.concurrent.CancellationException

suspend fun updateCourierLocationWork(
    cloud: CloudOperations,
    orderId: String,
    latitude: Double,
    longitude: Double,
) {
    try {
        cloud.updateCourierLocation(orderId, latitude, longitude)
    } catch (e: CancellationException) {
        // Cancellation still propagates; only other exceptions are dropped.
        throw e
    } catch (e: Exception) {
        // Location updates are best-effort; failures are ignored.
    }
}

/*
 * Suspends until the shared CloudflareRuntime client finishes its logout call.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudflareRuntime

suspend fun logoutCloudflare() {
    CloudflareRuntime.client.logout()
}

/*
 * Ends the session through the client's logout.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudflareClient

internal suspend fun logoutFromAuthGate(client: CloudflareClient) {
    client.logout()
}

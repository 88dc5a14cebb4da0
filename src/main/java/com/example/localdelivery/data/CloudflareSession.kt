/*
 * Signed-in credentials: an access token with its owner uid and expiry, plus a refresh token.
 */
package com.example.localdelivery.data

data class CloudflareSession(
    val token: String,
    val uid: String,
    val expiresAt: Long,
    val refreshToken: String = "",
    val refreshExpiresAt: Long = 0,
)

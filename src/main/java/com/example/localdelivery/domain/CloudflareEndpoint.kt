package com.example.localdelivery.domain

object CloudflareEndpoint {
    /**
     * Trims the typed address and drops trailing slashes, so "$base/v1$path" never holds "//".
     */
    fun normalize(endpoint: String): String = endpoint.trim().trimEnd('/')
}

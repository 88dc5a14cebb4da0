/*
 * Immutable pair of order id and notification type, read from a notification intent.
 */
package com.example.localdelivery

data class HgoNotificationTarget(val orderId: String, val type: String)

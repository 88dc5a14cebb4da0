/*
 * One chat message of an order; createdAt may be null.
 */
package com.example.localdelivery.data

import com.google.firebase.Timestamp

data class OrderChatMessage(val id: String, val senderId: String, val text: String, val createdAt: Timestamp?)

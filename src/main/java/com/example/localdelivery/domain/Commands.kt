/*
 * Defines the order commands as a sealed, serializable hierarchy. Each subclass carries the fields
 * the backend reads and an operationId that defaults to a new random UUID when the object is
 * built. Because copy keeps the existing operationId, a copied or resent command keeps counting as
 * the same request, while building a new command always starts a new operation. Every command that
 * changes an existing order also carries the order version the client last saw.
 */
package com.example.localdelivery.domain

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account that runs a command; CloudflareRepository.execute checks it against the session. */
data class Actor(val id: String)

/**
 * A change to an order. Field names are those the backend reads (the review console sends the
 * same). operationId makes a repeated request count once.
 */
@Serializable
sealed class Command {
    /**
     * Each subclass overrides this with a default built at construction, so callers normally never
     * pass it.
     */
    abstract val operationId: String
}

/**
 * The serial name, not the Kotlin class name, identifies the subclass in the serialized form, so
 * renaming a class does not change what is sent.
 */
@Serializable @SerialName("PublishOrder")
data class PublishOrder(
    val kind: String,
    val budget: Long,
    val description: String,
    val pickupLabel: String,
    val destinationArea: String,
    val destinationDetail: String,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

/**
 * deliveryFee and estimatedGoods are whole amounts; etaMinutes is minutes.
 */
@Serializable @SerialName("SubmitOffer")
data class SubmitOffer(
    val orderId: String,
    val orderVersion: Int,
    val deliveryFee: Long,
    val estimatedGoods: Long,
    val etaMinutes: Int,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("AcceptOffer")
data class AcceptOffer(
    val orderId: String,
    val orderVersion: Int,
    val offerId: String,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("AdvanceOrder")
data class AdvanceOrder(
    val orderId: String,
    val orderVersion: Int,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("CancelOrder")
data class CancelOrder(
    val orderId: String,
    val orderVersion: Int,
    val reason: String,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("RecordPurchase")
data class RecordPurchase(
    val orderId: String,
    val orderVersion: Int,
    val goodsCost: Long,
    val proofText: String,
    val receiptPath: String,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("ConfirmDelivery")
data class ConfirmDelivery(
    val orderId: String,
    val orderVersion: Int,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("ReportCash")
data class ReportCash(
    val orderId: String,
    val orderVersion: Int,
    val cashPaidSyp: Long,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

/**
 * received lets one command express both answers, though the view model always sends true.
 */
@Serializable @SerialName("ConfirmCash")
data class ConfirmCash(
    val orderId: String,
    val orderVersion: Int,
    val received: Boolean,
    val cashPaidSyp: Long,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

@Serializable @SerialName("RateOrder")
data class RateOrder(
    val orderId: String,
    val orderVersion: Int,
    val stars: Int,
    override val operationId: String = UUID.randomUUID().toString(),
) : Command()

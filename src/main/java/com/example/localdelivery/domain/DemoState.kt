package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/** The /mobile/state document as the signed-in user sees it, plus the draft kept on the device. */
@Serializable
data class DemoState(
    val orders: List<DeliveryOrder> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val notifications: List<AppNotification> = emptyList(),
    val partnerApplications: List<PartnerApplication> = emptyList(),
    val draft: OrderDraft = OrderDraft(),
)

@Serializable
data class DeliveryOrder(
    val id: String = "",
    val version: Int = 0,
    val customerId: String = "",
    val courierId: String = "",
    val kind: String = "",
    val budget: Long = 0,
    val description: String = "",
    val pickupLabel: String = "",
    val destinationArea: String = "",
    val destinationDetail: String = "",
    /** OPEN, ASSIGNED, PURCHASED, ON_THE_WAY, DELIVERED, CASH_REPORTED, COMPLETED or CANCELLED. */
    val status: String = "",
    val deliveryFee: Long = 0,
    val goodsCost: Long = 0,
    val proofText: String = "",
    val receiptPath: String = "",
    val cashPaidSyp: Long = 0,
    val cancelReason: String = "",
    val rating: Int = 0,
    val courierLatitude: Double? = null,
    val courierLongitude: Double? = null,
    /** Empty until completed; then AWAITING_APPROVAL, DUE or PAID. */
    val commissionStatus: String = "",
    val createdAt: Long = 0,
)

@Serializable
data class Offer(
    val id: String = "",
    val orderId: String = "",
    val courierId: String = "",
    val deliveryFee: Long = 0,
    val estimatedGoods: Long = 0,
    val etaMinutes: Int = 0,
    val status: String = "",
)

@Serializable
data class AppNotification(
    val id: String = "",
    val recipientId: String = "",
    val orderId: String = "",
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val read: Boolean = false,
    val createdAt: Long = 0,
)

@Serializable
data class OrderDraft(
    val kind: String = "PURCHASE",
    val budget: Long = 0,
    val description: String = "",
    val pickupLabel: String = "",
    val destinationArea: String = "",
    val destinationDetail: String = "",
)

/** What a command left behind: the refreshed state, the order it touched and the server's message. */
data class Outcome(val state: DemoState, val id: String, val message: String)

enum class ApplicationType { COURIER, STORE }

enum class ApplicationStatus { PENDING, APPROVED, REJECTED }

@Serializable
data class PartnerApplication(
    val id: String = "",
    val type: ApplicationType = ApplicationType.COURIER,
    val fullName: String = "",
    val phone: String = "",
    val area: String = "",
    val vehicle: String = "",
    val createdAt: Long = 0,
    val nationalId: String = "",
    val eligibilityConfirmed: Boolean = false,
    val age: Int = 0,
    val schemaVersion: String = "",
    val applicantId: String = "",
    val status: ApplicationStatus = ApplicationStatus.PENDING,
)

/** What the courier owes HGO in commissions that an admin has approved and that are not paid yet. */
@Serializable
data class HgoCourierDebt(val totalDue: Long = 0, val dueCount: Int = 0, val currency: String = "SYP")

@Serializable
data class HgoPendingCommission(
    val orderId: String = "",
    val deliveryFee: Long = 0,
    val amount: Long = 0,
    /** AWAITING_APPROVAL, DUE or PAID. */
    val status: String = "",
    val requestId: String = "",
    /** Empty, PENDING_TRANSFER, SUBMITTED or REJECTED. */
    val requestStatus: String = "",
)

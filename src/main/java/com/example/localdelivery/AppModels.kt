package com.example.localdelivery

/** The signed-in account as /me describes it; role and requestedAccountType are upper-case. */
data class AppUserProfile(
    val uid: String,
    val email: String,
    val phone: String,
    val role: String,
    val enabled: Boolean,
    val hgoId: String,
    val courierSuspendedUntil: Long,
    val courierRatingWarningStars: Int,
    val courierRatingWarningAt: Long,
    val requestedAccountType: String,
)

/** Versions of the documents a new account accepts; sent with the registration. */
object TermsDocuments {
    const val TERMS_VERSION = "terms-2026-01"
    const val PRIVACY_VERSION = "privacy-2026-01"
}

data class AdminShamCashTransfer(
    val requestId: String,
    val orderId: String,
    val courierId: String,
    val courierHgoId: String,
    val amount: Long,
    val currency: String,
    val transferReference: String,
    val payerNote: String,
    val status: String,
    val submittedAt: Long,
)

data class AdminHgoUser(
    val uid: String,
    val hgoId: String,
    val email: String,
    val phone: String,
    val role: String,
    val enabled: Boolean,
)

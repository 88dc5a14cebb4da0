package com.example.localdelivery.data

/**
 * يوفّر نسخة من [DeliveryRepository].
 */
interface RepositoryOwner {
    /**
     * Each implementer decides how the returned DeliveryRepository is built.
     */
    fun createRepository(): DeliveryRepository
}

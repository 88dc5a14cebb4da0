/*
 * The contract a session's data source fulfils: a state flow of everything the user sees, loading
 * and refreshing it, local drafts, order commands and partner applications. execute returns an
 * Outcome carrying the refreshed state and the server's message.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PartnerApplication
import kotlinx.coroutines.flow.StateFlow

/** Orders, offers, notifications and applications of the signed-in user, and the commands on them. */
interface DeliveryRepository {
    val state: StateFlow<DemoState>
    suspend fun load()
    suspend fun refresh()
    suspend fun saveDraft(draft: OrderDraft)
    suspend fun execute(actor: Actor, command: Command): Outcome
    suspend fun markRead(recipient: String)
    suspend fun submitPartnerApplication(application: PartnerApplication)
    suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus)
    suspend fun reset()
}

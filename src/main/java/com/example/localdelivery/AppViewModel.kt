/*
 * Holds the screen state of one signed-in session and turns UI actions into repository calls.
 * Order commands go through execute, which wraps a Command with an Actor for the repository's
 * deviceUid and runs it inside work. work raises busy, emits the step's text or the error's text
 * on messages, and lowers busy at the end. Server state arrives through repository.state, while
 * admin lists, chat and courier dues live in their own flows and snapshot states here. Admin and
 * chat actions launch helper functions directly after setting their own loading flag, and leave
 * the outcome to those helpers.
 */
package com.example.localdelivery

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.localdelivery.data.CloudflareRepository
import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DeliveryOrder
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.HgoPendingCommission
import com.example.localdelivery.domain.Offer
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.SubmitOffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * One per signed-in session (MainActivity keys it by uid and expiry). Each job launches the
 * repository call or the existing helper; its message or error goes out through [messages].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One line of an admin chat as the screens show it; senderRole and senderId tell whose side a
     * line belongs to, and createdAt is a number whose unit this class leaves open.
     */
    data class AdminChatMessage(
        val id: String,
        val senderId: String,
        val recipientId: String,
        val senderRole: String,
        val text: String,
        val createdAt: Long,
    )

    /**
     * Built from the Application, so it lives exactly as long as this view model and is not shared
     * with another session's view model.
     */
    val repository = CloudflareRepository(application)
    /**
     * The repository's own flow, exposed as is, so every change the repository publishes reaches
     * the screens with no copy kept here.
     */
    val state: StateFlow<DemoState> = repository.state
    /**
     * With no replay, a message emitted while nothing collects is dropped. With a slow collector,
     * up to 32 messages wait before emit suspends the job that sent them.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 32)

    /**
     * One flag for every job started through work, and also raised by reviewTransfer; screens use
     * it to disable their buttons.
     */
    private val busyState = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = busyState
    /**
     * Empty until loadAdminShamCashTransfers runs; each load replaces the whole list.
     */
    private val adminTransfersState = MutableStateFlow<List<AdminShamCashTransfer>>(emptyList())
    val adminShamCashTransfers: StateFlow<List<AdminShamCashTransfer>> = adminTransfersState
    /**
     * Null means no search result; searchUser sets it back to null before each search.
     */
    private val adminUserState = MutableStateFlow<AdminHgoUser?>(null)
    val adminHgoUser: StateFlow<AdminHgoUser?> = adminUserState
    /**
     * The loading flags below are set to true here before a helper is launched; only the setters
     * lower them again.
     */
    private val adminSearchLoadingState = MutableStateFlow(false)
    val adminHgoSearchLoading: StateFlow<Boolean> = adminSearchLoadingState
    private val adminMessageSendingState = MutableStateFlow(false)
    val adminMessageSending: StateFlow<Boolean> = adminMessageSendingState
    private val adminUnbindLoadingState = MutableStateFlow(false)
    val adminDeviceUnbindLoading: StateFlow<Boolean> = adminUnbindLoadingState

    /** The chat on screen: a user's own chat with the admin, or the one an admin opened. */
    var adminChatMessages by mutableStateOf<List<AdminChatMessage>>(emptyList())
    /**
     * Compose snapshot state with a public setter, unlike courierDebt, so the chat helpers that
     * receive this view model can write it.
     */
    var adminChatLoading by mutableStateOf(false)
    var adminReplySending by mutableStateOf(false)
    /**
     * Written only by loadCourierDues; null until its first success.
     */
    var courierDebt by mutableStateOf<HgoCourierDebt?>(null)
        private set
    /**
     * Reloaded by loadCourierDues and again after a Sham Cash transfer is submitted, so the row's
     * request status follows the submission.
     */
    var pendingCommissions by mutableStateOf<List<HgoPendingCommission>>(emptyList())
        private set
    /** The open Sham Cash payment request: requestId, amount, currency and the admin's account. */
    var shamCashRequest by mutableStateOf<Map<String, Any?>?>(null)
        /**
         * Set by createShamCashRequest and cleared only after a transfer is submitted
         * successfully; a failed submit leaves the request open.
         */
        private set

    /**
     * Public setters over the private flows, so code outside this class can update the admin state
     * while screens only read it.
     */
    fun setBusy(value: Boolean) { busyState.value = value }
    fun setAdminShamCashTransfers(value: List<AdminShamCashTransfer>) { adminTransfersState.value = value }
    fun setAdminHgoUser(value: AdminHgoUser?) { adminUserState.value = value }
    fun setAdminHgoSearchLoading(value: Boolean) { adminSearchLoadingState.value = value }
    fun setAdminMessageSending(value: Boolean) { adminMessageSendingState.value = value }
    fun setAdminDeviceUnbindLoading(value: Boolean) { adminUnbindLoadingState.value = value }

    /**
     * A null or blank message falls back to the fixed text. For example, an HgoApiException whose
     * server sent no "error" text carries an empty message, so it shows the fallback.
     */
    fun errorText(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: "تعذر إكمال العملية"

    /**
     * The sync-error observer is launched before the first refresh, so that refresh's failure can
     * reach the screen through it.
     */
    init {
        viewModelScope.launch { observeSyncErrors(repository, this@AppViewModel) }
        refresh()
    }

    /** Runs one step with the busy flag on; a returned text is shown as its message. */
    private fun work(step: suspend () -> String?) = viewModelScope.launch {
        // Set before the step runs, so buttons bound to busy turn off for the whole call.
        setBusy(true)
        try {
            // A step that returns null shows nothing; only a text is emitted.
            step()?.let { messages.emit(it) }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the view model is cleared,
            // ends the job instead of being shown as an error.
            throw error
        } catch (error: Exception) {
            // Any other failure becomes a message, so no job started through work throws out of
            // the scope.
            messages.emit(errorText(error))
        } finally {
            // Runs on success, on failure and on cancellation alike, so busy never stays on after
            // a work step ends.
            setBusy(false)
        }
    }

    /**
     * The Outcome's message is the server's text, so every order command shows whatever the
     * backend returned.
     */
    private fun execute(command: Command) = work { repository.execute(Actor(repository.deviceUid), command).message }

    // A failed refresh already reaches the screen through syncError, so it is not shown twice.
    fun refresh() = viewModelScope.launch { runCatching { repository.refresh() } }
    /**
     * Saves locally and shows a fixed confirmation; nothing is sent to the backend here.
     */
    fun saveDraft(draft: OrderDraft) = work { repository.saveDraft(draft); "تم حفظ المسودة على الجهاز" }
    /**
     * A new operationId is made each time a command object is built, so each tap counts as a
     * separate operation, while a retry of the same object counts once.
     */
    fun publish(draft: OrderDraft) = execute(PublishOrder(draft.kind, draft.budget, draft.description, draft.pickupLabel, draft.destinationArea, draft.destinationDetail))
    /**
     * order.version is the version this screen last received, so the command refers to that
     * snapshot of the order.
     */
    fun offer(order: DeliveryOrder, deliveryFee: Long, estimatedGoods: Long, etaMinutes: Int) = execute(SubmitOffer(order.id, order.version, deliveryFee, estimatedGoods, etaMinutes))
    fun accept(order: DeliveryOrder, offer: Offer) = execute(AcceptOffer(order.id, order.version, offer.id))
    fun advance(order: DeliveryOrder) = execute(AdvanceOrder(order.id, order.version))
    fun cancel(order: DeliveryOrder, reason: String) = execute(CancelOrder(order.id, order.version, reason))
    fun recordPurchase(order: DeliveryOrder, goodsCost: Long, proofText: String, receiptPath: String) = execute(RecordPurchase(order.id, order.version, goodsCost, proofText, receiptPath))
    fun confirmDelivery(order: DeliveryOrder) = execute(ConfirmDelivery(order.id, order.version))
    fun reportCash(order: DeliveryOrder, cashPaidSyp: Long) = execute(ReportCash(order.id, order.version, cashPaidSyp))
    /**
     * received is always true here; this call has no path that reports cash as not received.
     */
    fun confirmCash(order: DeliveryOrder, cashPaidSyp: Long) = execute(ConfirmCash(order.id, order.version, true, cashPaidSyp))
    fun rate(order: DeliveryOrder, stars: Int) = execute(RateOrder(order.id, order.version, stars))

    /**
     * The two loads run in sequence; if the first throws, the second is skipped and both values
     * stay as they were.
     */
    fun loadCourierDues() = work {
        courierDebt = repository.getHgoCourierDebt()
        pendingCommissions = repository.getHgoCourierPendingCommissions()
        null
    }
    /**
     * Stores the returned map for the payment screen; returning null shows no message.
     */
    fun createShamCashRequest(orderId: String) = work { shamCashRequest = repository.createHgoCourierShamCashRequest(orderId); null }
    /**
     * The request is cleared and the commissions reloaded only after the submit returns, so a
     * failed submit keeps the form open with its request.
     */
    fun submitShamCashTransfer(requestId: String, transferReference: String) = work {
        repository.submitHgoCourierShamCashTransfer(requestId, transferReference)
        shamCashRequest = null
        pendingCommissions = repository.getHgoCourierPendingCommissions()
        "تم إرسال رقم الحوالة للمراجعة"
    }
    /**
     * Launched outside work, so busy is not touched and this wrapper emits no message.
     */
    fun updateCourierLocation(orderId: String, latitude: Double, longitude: Double) =
        viewModelScope.launch { updateCourierLocationWork(repository, orderId, latitude, longitude) }

    /**
     * Replaces the whole list with the fresh rows; null means no message.
     */
    fun loadAdminShamCashTransfers() = work { setAdminShamCashTransfers(adminShamCashTransferRows(repository)); null }
    /**
     * busy is raised here but this launch has no finally; lowering it is left to
     * reviewAdminShamCashTransfer. The note is always empty from this path.
     */
    fun reviewTransfer(requestId: String, decision: String) = viewModelScope.launch {
        setBusy(true)
        reviewAdminShamCashTransfer(repository, requestId, decision, "")
    }
    /**
     * The refresh reloads state, so the admin list, which is filtered on AWAITING_APPROVAL, shows
     * the order's new commission status.
     */
    fun approveCommission(orderId: String, verifiedDeliveryFee: Long) = work {
        repository.approveHgoCommission(orderId, verifiedDeliveryFee)
        repository.refresh()
        "تم اعتماد العمولة"
    }
    /**
     * No refresh follows, so the application list keeps its old status until the next reload.
     */
    fun reviewApplication(id: String, status: ApplicationStatus) = work { repository.reviewPartnerApplication(id, status); null }
    /**
     * Clearing the old result first hides the previous card while the new search runs; the id is
     * trimmed, so " H1 " is looked up as "H1".
     */
    fun searchUser(hgoId: String) = viewModelScope.launch {
        setAdminHgoSearchLoading(true)
        setAdminHgoUser(null)
        searchUserByHgoId(repository, hgoId.trim())
    }
    /**
     * The text is trimmed before sending; onSent goes to the helper, which decides when to call
     * it.
     */
    fun sendMessageToUser(recipientId: String, text: String, onSent: () -> Unit) = viewModelScope.launch {
        setAdminMessageSending(true)
        sendAdminMessage(repository, recipientId, text.trim(), onSent)
    }
    /**
     * The loading flag is raised before the helper starts, which fills adminChatMessages.
     */
    fun loadUserChat(userId: String) = viewModelScope.launch {
        adminChatLoading = true
        loadAdminChatMessages(repository, userId, this@AppViewModel)
    }
    /**
     * onSuccess is passed on; in the admin screen it closes the unbind dialog.
     */
    fun unbindCourierDevice(courierUid: String, onSuccess: () -> Unit) = viewModelScope.launch {
        setAdminDeviceUnbindLoading(true)
        unbindCourierDeviceWork(repository, courierUid, onSuccess)
    }

    /** The signed-in user's own chat with the admin (an empty user id means "mine"). */
    fun loadAdminChat() = loadUserChat("")
    /**
     * The reply is trimmed; the sending flag is raised here and the helper receives this view
     * model to update the chat state.
     */
    fun replyToAdmin(text: String, onSent: () -> Unit) = viewModelScope.launch {
        adminReplySending = true
        replyToAdminMessage(repository, text.trim(), this@AppViewModel, onSent)
    }
    /**
     * Marks the notifications whose recipient is this device's uid; no message is shown.
     */
    fun markNotificationsRead() = work { repository.markRead(repository.deviceUid); null }
    /**
     * Runs inside work, so busy covers the logout and a failure shows as a message.
     */
    fun logout() = work { logoutCloudflare(); null }
}

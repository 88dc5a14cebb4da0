/*
 * Draws the admin's page from the view model's flows and the shared DemoState. Sham Cash transfers
 * are loaded on demand and each can be verified or rejected; completed orders awaiting approval
 * get an editable verified fee; pending partner applications get approve and reject buttons. The
 * user search at the bottom shows one found user and opens one of three dialogs, chosen by a
 * single string state, to message, chat with or unbind the device of that user. Every action only
 * calls the view model, and buttons are disabled while busy or the matching loading flag is on.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.DemoState

/** The admin's section: Sham Cash transfers, commissions to approve, partner applications and user search. */
@Composable
internal fun AdminHome(viewModel: AppViewModel, state: DemoState, busy: Boolean, open: (String) -> Unit) {
    // Empty until the button below loads it, so the page first shows no transfers.
    val transfers by viewModel.adminShamCashTransfers.collectAsState()
    Button(onClick = { viewModel.loadAdminShamCashTransfers() }, enabled = !busy, content = DeliveryLabels.shamCashTransfersLabel)
    transfers.forEach { transfer ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // Shows the courier's HGO id, the amount with its currency and the transfer
                // reference, e.g. "H12: 5000 SYP · ... R77".
                Text("${transfer.courierHgoId}: ${transfer.amount} ${transfer.currency} · حوالة ${transfer.transferReference}")
                if (transfer.payerNote.isNotBlank()) Text(transfer.payerNote)
                Row {
                    // The decision goes to the view model as the plain strings "VERIFY" or
                    // "REJECT".
                    Button(onClick = { viewModel.reviewTransfer(transfer.requestId, "VERIFY") }, enabled = !busy, content = DeliveryLabels.verifyTransferLabel)
                    TextButton(onClick = { viewModel.reviewTransfer(transfer.requestId, "REJECT") }, enabled = !busy, content = DeliveryLabels.rejectTransferLabel)
                }
            }
        }
    }
    Text("عمولات بانتظار الاعتماد", style = MaterialTheme.typography.titleMedium)
    // Only completed orders still awaiting approval are listed. The fee field is remembered keyed
    // by order.id and starts from the order's delivery fee, so each row keeps its own text and
    // resets when a different order takes that position.
    state.orders.filter { it.status == "COMPLETED" && it.commissionStatus == "AWAITING_APPROVAL" }.forEach { order ->
        var fee by remember(order.id) { mutableStateOf(order.deliveryFee.toString()) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                OrderRow(order, open)
                OutlinedTextField(fee, { fee = it }, Modifier.fillMaxWidth(), label = { Text("أجرة التوصيل المتحقق منها ل.س") })
                // The button is enabled only while the text parses as a Long, so "1500" sends 1500
                // and "15a" keeps the button off.
                Button(onClick = { viewModel.approveCommission(order.id, fee.toLongOrNull() ?: 0) }, enabled = !busy && fee.toLongOrNull() != null) { Text("اعتماد العمولة") }
            }
        }
    }
    Text("طلبات الانضمام", style = MaterialTheme.typography.titleMedium)
    // Only applications still PENDING are shown; approved or rejected ones drop out once state
    // reloads.
    state.partnerApplications.filter { it.status == ApplicationStatus.PENDING }.forEach { application ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // These labels have no scope receiver, so they are called directly inside the
                // Column.
                if (application.type == ApplicationType.COURIER) DeliveryLabels.courierTypeLabel() else DeliveryLabels.storeTypeLabel()
                Text("${application.fullName} · ${application.phone} · ${application.area} · ${application.vehicle}")
                Row {
                    Button(onClick = { viewModel.reviewApplication(application.id, ApplicationStatus.APPROVED) }, enabled = !busy, content = DeliveryLabels.approveApplicationLabel)
                    TextButton(onClick = { viewModel.reviewApplication(application.id, ApplicationStatus.REJECTED) }, enabled = !busy, content = DeliveryLabels.rejectApplicationLabel)
                }
            }
        }
    }
    AdminUserSearch(viewModel)
}

@Composable
private fun AdminUserSearch(viewModel: AppViewModel) {
    val user by viewModel.adminHgoUser.collectAsState()
    val searching by viewModel.adminHgoSearchLoading.collectAsState()
    val sending by viewModel.adminMessageSending.collectAsState()
    val unbinding by viewModel.adminDeviceUnbindLoading.collectAsState()
    // Local to this composable, so the typed id is lost when it leaves the composition.
    var hgoId by remember { mutableStateOf("") }
    // One of "", "message", "chat" or "unbind".
    var dialog by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    Text("البحث عن مستخدم", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(hgoId, { hgoId = it }, Modifier.fillMaxWidth(), label = { Text("رقم HGO") }, singleLine = true)
    // searchUser trims the id, but the button checks only isNotBlank, so an id of spaces alone
    // cannot be sent.
    Button(onClick = { viewModel.searchUser(hgoId) }, enabled = hgoId.isNotBlank() && !searching) { Text("بحث") }
    // With no user found nothing below is composed, the dialogs included.
    val found = user ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The suffix is appended only for a disabled account.
            Text("${found.hgoId} · ${found.role}" + if (found.enabled) "" else " · غير مفعّل")
            // Blank contact fields are dropped before joining, so an empty email and phone "0999"
            // show just "0999" with no separator.
            Text(listOf(found.email, found.phone).filter { it.isNotBlank() }.joinToString(" · "))
            Row {
                // The draft text is cleared before each dialog opens, so text typed for one user
                // does not carry over.
                TextButton(onClick = { text = ""; dialog = "message" }) { DeliveryLabels.messageUserLabel() }
                // The chat for this user is requested at the same moment the dialog opens.
                TextButton(onClick = { text = ""; dialog = "chat"; viewModel.loadUserChat(found.uid) }) { DeliveryLabels.userChatLabel() }
            }
            // The unbind action is offered only when the role is exactly "COURIER".
            if (found.role == "COURIER") TextButton(onClick = { dialog = "unbind" }) { DeliveryLabels.unbindDeviceLabel() }
        }
    }
    // Passed as onSent and onSuccess, so a successful send or unbind closes the dialog.
    val close = { dialog = "" }
    // An empty dialog value, or any value not listed, shows no dialog.
    when (dialog) {
        "message" -> AlertDialog(onDismissRequest = close, title = DeliveryLabels.messageUserLabel,
            text = { OutlinedTextField(text, { text = it }, label = DeliveryLabels.messageFieldLabel) },
            confirmButton = { Button(onClick = { viewModel.sendMessageToUser(found.uid, text, close) }, enabled = text.isNotBlank() && !sending) { Text("إرسال") } },
            dismissButton = { TextButton(onClick = close, content = DeliveryLabels.messageCancelLabel) })
        "chat" -> AlertDialog(onDismissRequest = close, title = DeliveryLabels.userChatLabel,
            text = {
                Column {
                    // adminChatMessages is snapshot state, so the lines recompose when a load
                    // replaces the list.
                    ChatLines(viewModel.adminChatMessages)
                    // Unlike the message dialog, sending here keeps the dialog open: the callback
                    // clears the field and reloads the chat for the same uid.
                    OutlinedTextField(text, { text = it }, label = DeliveryLabels.chatFieldLabel)
                }
            },
            confirmButton = { Button(onClick = { viewModel.sendMessageToUser(found.uid, text) { text = ""; viewModel.loadUserChat(found.uid) } }, enabled = text.isNotBlank() && !sending) { Text("إرسال") } },
            dismissButton = { TextButton(onClick = close) { Text("إغلاق المحادثة") } })
        "unbind" -> AlertDialog(onDismissRequest = close, title = DeliveryLabels.unbindDeviceLabel, text = DeliveryLabels.unbindQuestion,
            confirmButton = { Button(onClick = { viewModel.unbindCourierDevice(found.uid, close) }, enabled = !unbinding) { Text("فك الارتباط") } },
            dismissButton = { TextButton(onClick = close, content = DeliveryLabels.unbindCancelLabel) })
    }
}

/*
 * Hosts the signed-in user's whole UI as one scrolling column, picking its content from a string
 * screen state held in DeliveryApp: a role-based home, notifications, the admin chat, the order
 * form or one order's detail. App data and the busy flag flow in from the view model's StateFlows,
 * and one-off texts from its messages flow replace a local status line. Each way into the detail
 * screen sets orderId before switching screen and asks the view model to refresh. The about,
 * privacy and logout dialogs are drawn after the column and are chosen by the dialog string.
 * AdminMessages and ChatLines draw the admin conversation the view model holds.
 */
package com.example.localdelivery.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppUserProfile
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.HgoNotificationTarget
import com.example.localdelivery.domain.OrderDraft

/**
 * The signed-in app: a top row (menu, notifications, messages), the view model's messages, and the
 * home, order form, order detail, notifications or messages screen. Labels come from
 * DeliveryLabels.
 */
@Composable
fun DeliveryApp(
    viewModel: AppViewModel,
    userProfile: AppUserProfile,
    notificationTarget: HgoNotificationTarget?,
    onNotificationTargetHandled: () -> Unit,
) {
    // Collected as Compose state, so every new state from the view model recomposes the lists, the
    // unread count and the selected order.
    val state by viewModel.state.collectAsState()
    // While busy is true, the progress bar shows and most action buttons here and on the child
    // screens are disabled.
    val busy by viewModel.busy.collectAsState()
    // The context is used only to reach the clipboard service in the menu.
    val context = LocalContext.current
    // One of "home", "form", "detail", "notifications" or "messages".
    var screen by remember { mutableStateOf("home") }
    // The detail screen looks this id up in state.orders, so an id that the state does not hold
    // yet shows the loading text until a refresh brings the order.
    var orderId by remember { mutableStateOf("") }
    // Only a reorder from the detail screen sets this. While it is null, the form starts from
    // state.draft. Starting a new order or leaving the form resets it to null.
    var formDraft by remember { mutableStateOf<OrderDraft?>(null) }
    // One of "", "about", "privacy" or "logout".
    var dialog by remember { mutableStateOf("") }
    // The menu button toggles this flag. Each menu entry sets it back to false before it acts.
    var menu by remember { mutableStateOf(false) }
    // Holds a single status line. Each view model message and the clipboard copy replace it, and
    // moving to detail, notifications or messages clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on viewModel, so one collector runs for the lifetime of this composition and restarts
    // only if a different view model is passed.
    LaunchedEffect(viewModel) { viewModel.messages.collect { message = it } }
    // A notification tap opens its order once; the callback clears the target in MainActivity.
    LaunchedEffect(notificationTarget) {
        // A null target leaves the current screen alone. If the caller later passes null, the
        // effect restarts and stops here.
        val target = notificationTarget ?: return@LaunchedEffect
        orderId = target.orderId
        screen = "detail"
        viewModel.refresh()
        // The handled callback runs last, so the target is only cleared after orderId, screen and
        // the refresh have been set up.
        onNotificationTargetHandled()
    }
    // Opening an order or going back home fetches the state again, so offers and steps show.
    val open: (String) -> Unit = { orderId = it; screen = "detail"; message = null; viewModel.refresh() }
    // imePadding keeps the focused fields above the keyboard. The whole column scrolls, so the
    // child screens add plain items to it instead of building their own scrolling lists.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row {
            // The same button opens and closes the inline menu.
            TextButton(onClick = { menu = !menu }, content = DeliveryLabels.menuLabel)
            // The filled button marks the screen that is open.
            if (screen == "notifications") Button(onClick = { screen = "home" }, content = DeliveryLabels.notificationsOpenLabel)
            else TextButton(onClick = { screen = "notifications"; message = null }, content = DeliveryLabels.notificationsLabel)
            // Tapping the filled messages button while the chat is already open reloads the chat
            // and does not leave the screen.
            if (screen == "messages") Button(onClick = { viewModel.loadAdminChat() }, content = DeliveryLabels.messagesOpenLabel)
            else TextButton(onClick = { screen = "messages"; message = null; viewModel.loadAdminChat() }, content = DeliveryLabels.messagesLabel)
        }
        // The menu opens in place under the top row.
        if (menu) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp)) {
                TextButton(onClick = { menu = false; dialog = "about" }) { DeliveryLabels.aboutMenuLabel() }
                TextButton(onClick = { menu = false; dialog = "privacy" }) { DeliveryLabels.privacyMenuLabel() }
                TextButton(onClick = {
                    menu = false
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("HGO", userProfile.hgoId))
                    message = "تم نسخ رقم HGO: ${userProfile.hgoId}"
                }, content = DeliveryLabels.copyHgoIdLabel)
                TextButton(onClick = { menu = false; dialog = "logout" }) { DeliveryLabels.logoutMenuLabel() }
            }
        }
        // The header text and the enabled state of the mark-all-read button both use this count.
        // For example, three notifications with one already read give 2.
        val unread = state.notifications.count { !it.read }
        // The unread suffix is added only when the count is above zero, so the header otherwise
        // shows just the id.
        Text("HGO ${userProfile.hgoId}" + if (unread > 0) " · تنبيهات غير مقروءة: $unread" else "", style = MaterialTheme.typography.labelLarge)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        when (screen) {
            "notifications" -> {
                // Notifications are listed newest first by createdAt.
                state.notifications.sortedByDescending { it.createdAt }.forEach { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // An unread notification gets a bullet after its title.
                            Text(item.title + if (item.read) "" else " •", style = MaterialTheme.typography.titleSmall)
                            Text(item.body)
                            // Only notifications linked to an order get an open button. It goes
                            // through open, so the order is refreshed as well.
                            if (item.orderId.isNotBlank()) TextButton(onClick = { open(item.orderId) }) { Text("فتح الطلب") }
                        }
                    }
                }
                Row {
                    // The button is enabled only while something is unread and no call is running.
                    Button(onClick = { viewModel.markNotificationsRead() }, enabled = unread > 0 && !busy, content = DeliveryLabels.markAllReadLabel)
                    TextButton(onClick = { screen = "home" }, content = DeliveryLabels.notificationsCloseLabel)
                }
            }
            "messages" -> AdminMessages(viewModel, onLeave = { screen = "home" })
            "form" -> OrderForm(viewModel, formDraft ?: state.draft, busy, onDone = { screen = "home"; formDraft = null })
            "detail" -> OrderDetail(viewModel, userProfile, state, orderId, busy, onBack = { screen = "home"; viewModel.refresh() }, onReorder = { formDraft = it; screen = "form" })
            else -> when (userProfile.role) {
                "ADMIN" -> AdminHome(viewModel, state, busy, open)
                "COURIER" -> CourierHome(viewModel, userProfile, state, busy, open)
                else -> CustomerHome(viewModel, userProfile, state, open, onNewOrder = { formDraft = null; screen = "form" })
            }
        }
    }
    // The dialogs are drawn outside the scrolling column. Dismissing any of them sets dialog back
    // to the empty string, which matches no branch. Only the logout confirm button calls
    // viewModel.logout; the cancel button and a dismiss just close the dialog.
    when (dialog) {
        "about" -> AlertDialog(onDismissRequest = { dialog = "" }, confirmButton = { TextButton(onClick = { dialog = "" }, content = DeliveryLabels.aboutOkLabel) },
            title = DeliveryLabels.aboutTitle, text = DeliveryLabels.aboutText)
        "privacy" -> AlertDialog(onDismissRequest = { dialog = "" }, confirmButton = { TextButton(onClick = { dialog = "" }, content = DeliveryLabels.privacyOkLabel) },
            title = DeliveryLabels.privacyTitle, text = DeliveryLabels.privacyText)
        "logout" -> AlertDialog(onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = ""; viewModel.logout() }, content = DeliveryLabels.logoutConfirmLabel) },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = DeliveryLabels.logoutCancelLabel) },
            title = DeliveryLabels.logoutTitle, text = DeliveryLabels.logoutQuestion)
    }
}

/** The signed-in user's chat with the admin, and the reply box. */
@Composable
private fun AdminMessages(viewModel: AppViewModel, onLeave: () -> Unit) {
    // The reply text is cleared only when replyToAdmin invokes the callback passed to it.
    var reply by remember { mutableStateOf("") }
    TextButton(onClick = onLeave, content = DeliveryLabels.messagesCloseLabel)
    // Loading and the message list are read directly from view model properties, not from the
    // collected state.
    if (viewModel.adminChatLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The empty text shows only after loading has finished, so it does not flash while messages
    // are still on their way.
    if (viewModel.adminChatMessages.isEmpty() && !viewModel.adminChatLoading) Text("لا توجد رسائل من الإدارة بعد.")
    ChatLines(viewModel.adminChatMessages)
    OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = DeliveryLabels.replyFieldLabel)
    // Sending is disabled for a blank reply and while a previous reply is still being sent.
    Button(onClick = { viewModel.replyToAdmin(reply) { reply = "" } }, enabled = reply.isNotBlank() && !viewModel.adminReplySending) { Text("إرسال الرد") }
    TextButton(onClick = onLeave, content = DeliveryLabels.messagesBackLabel)
}

/**
 * Lists the admin chat oldest first by createdAt. Each line gets a prefix by sender role: ADMIN
 * gets the admin prefix, and any other role gets the user prefix.
 */
@Composable
internal fun ChatLines(messages: List<AppViewModel.AdminChatMessage>) {
    messages.sortedBy { it.createdAt }.forEach { item ->
        Text((if (item.senderRole == "ADMIN") "الإدارة: " else "المستخدم: ") + item.text)
    }
}

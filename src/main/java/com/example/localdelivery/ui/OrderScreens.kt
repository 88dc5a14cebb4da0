/*
 * Draws the order screens that DeliveryApp switches between: the role-based home lists, the order
 * form, and one order's detail with the customer's or courier's next steps for its status. Every
 * action is an AppViewModel call, and the busy flag disables the buttons while one runs. The
 * order's status string decides which steps appear, and statusNames turns it into a label. The
 * detail screen also adds parts with their own lifecycle: a location loop for active courier
 * orders, a downloaded receipt image and a live order chat. For a receipt, a camera photo is saved
 * to the cache and uploaded, and only then is the purchase recorded with the returned storage
 * path.
 */
package com.example.localdelivery.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.localdelivery.AppUserProfile
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.data.OrderChatMessage
import com.example.localdelivery.data.OrderChatRepository
import com.example.localdelivery.data.ReceiptStorageRepository
import com.example.localdelivery.domain.DeliveryOrder
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import java.io.File
import kotlinx.coroutines.delay

/**
 * Display names for the order statuses. Callers fall back to the raw status string for any status
 * missing from this map.
 */
private val statusNames = mapOf(
    "OPEN" to "بانتظار العروض", "ASSIGNED" to "تم تعيين المندوب", "PICKED_UP" to "المندوب في نقطة الاستلام",
    "ON_THE_WAY" to "في الطريق إليك", "DELIVERED" to "تم التسليم", "CASH_REPORTED" to "بانتظار تأكيد المبلغ",
    "COMPLETED" to "مكتمل", "CANCELLED" to "ملغى",
)

/** Statuses in which the courier still works on the order and sends the device location. */
private val activeStatuses = setOf("ASSIGNED", "PICKED_UP", "ON_THE_WAY")

/**
 * One tappable card per order. Tapping passes the order id to open, which in DeliveryApp opens the
 * detail screen.
 */
@Composable
internal fun OrderRow(order: DeliveryOrder, open: (String) -> Unit) {
    Card(Modifier.fillMaxWidth().clickable { open(order.id) }) {
        Column(Modifier.padding(12.dp)) {
            Text(order.description, style = MaterialTheme.typography.titleSmall)
            Text("${order.pickupLabel} ← ${order.destinationArea} · ${statusNames[order.status] ?: order.status}")
        }
    }
}

/**
 * The customer's home: a new-order button, service notes, the rewards card and every order in
 * state, newest first. The rewards card gets the number of COMPLETED orders; for example, orders
 * with the statuses COMPLETED, OPEN and COMPLETED pass 2.
 */
@Composable
internal fun CustomerHome(viewModel: AppViewModel, profile: AppUserProfile, state: DemoState, open: (String) -> Unit, onNewOrder: () -> Unit) {
    Button(onClick = onNewOrder, modifier = Modifier.fillMaxWidth(), content = DeliveryLabels.newOrderLabel)
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), content = DeliveryLabels.serviceNotes) }
    // Completing an order changes the rewards progress, so the card reloads then.
    HgoRewardsCard(profile.uid, state.orders.count { it.status == "COMPLETED" }, courier = false)
    // The no-orders text is shown only when state holds no orders at all.
    if (state.orders.isEmpty()) Column(content = DeliveryLabels.noOrdersText)
    state.orders.sortedByDescending { it.createdAt }.forEach { OrderRow(it, open) }
}

/**
 * The courier's home: the rewards card, a dues card for paying commissions through Sham Cash, then
 * the orders assigned to this courier and every OPEN order.
 */
@Composable
internal fun CourierHome(viewModel: AppViewModel, profile: AppUserProfile, state: DemoState, busy: Boolean, open: (String) -> Unit) {
    val context = LocalContext.current
    HgoRewardsCard(profile.uid, state.orders.count { it.status == "COMPLETED" }, courier = true)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("مستحقات HGO", style = MaterialTheme.typography.titleMedium)
            // Keyed on uid, so the dues load when this card first enters composition or when the
            // uid changes. The refresh button below reloads them on demand.
            LaunchedEffect(profile.uid) { viewModel.loadCourierDues() }
            viewModel.courierDebt?.let { Text("المستحق عليك: ${it.totalDue} ${it.currency}") }
            // Each commission shows a label from its status. AWAITING_APPROVAL shows that admin
            // approval is pending. Any other status shows the request as under review if
            // requestStatus is SUBMITTED, and as due otherwise.
            viewModel.pendingCommissions.forEach { item ->
                Text("طلب ${item.orderId.take(6)}: ${item.amount} ل.س · " + when (item.status) { "AWAITING_APPROVAL" -> "بانتظار اعتماد الإدارة"; else -> if (item.requestStatus == "SUBMITTED") "الحوالة قيد المراجعة" else "مستحقة" })
                // The payment button appears only for DUE items without a submitted request, so an
                // item under review cannot start a second request from here.
                if (item.status == "DUE" && item.requestStatus != "SUBMITTED") TextButton(onClick = { viewModel.createShamCashRequest(item.orderId) }, enabled = !busy) { Text("الدفع عبر Sham Cash") }
            }
            TextButton(onClick = { viewModel.loadCourierDues() }, enabled = !busy) { Text("تحديث المستحقات") }
            // The request is read as a map of keys. The reference field is remembered per
            // requestId, so a new request starts with an empty reference.
            viewModel.shamCashRequest?.let { request ->
                var reference by remember(request["requestId"]) { mutableStateOf("") }
                // A missing account key becomes an empty string, which is then shown and copied as
                // such.
                val account = request["shamCashAccount"]?.toString().orEmpty()
                Row(content = DeliveryLabels.shamCashLogo)
                Text("حوّل ${request["amount"]} ${request["currency"]} إلى حساب الإدارة: $account")
                TextButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Sham Cash", account))
                }, content = DeliveryLabels.copyShamCashAccountLabel)
                OutlinedTextField(reference, { reference = it }, Modifier.fillMaxWidth(), label = DeliveryLabels.transferReferenceLabel, singleLine = true)
                // The requestId is passed as a string together with the typed reference. The
                // button is enabled only when a reference is entered and no call is running.
                Button(onClick = { viewModel.submitShamCashTransfer(request["requestId"].toString(), reference) }, enabled = reference.isNotBlank() && !busy, content = DeliveryLabels.submitTransferLabel)
            }
        }
    }
    Text("طلباتي", style = MaterialTheme.typography.titleMedium)
    // The orders assigned to this courier, newest first. The open-orders list below keeps the
    // order of state.orders.
    state.orders.filter { it.courierId == profile.uid }.sortedByDescending { it.createdAt }.forEach { OrderRow(it, open) }
    Text("طلبات مفتوحة للعروض", style = MaterialTheme.typography.titleMedium)
    state.orders.filter { it.status == "OPEN" }.forEach { OrderRow(it, open) }
}

/**
 * The draft and the budget text are remembered with initial as the key, so passing a different
 * initial draft, such as a reorder, resets every field.
 */
@Composable
internal fun OrderForm(viewModel: AppViewModel, initial: OrderDraft, busy: Boolean, onDone: () -> Unit) {
    var draft by remember(initial) { mutableStateOf(initial) }
    // The budget is edited as text, and a zero budget starts as an empty field.
    var budget by remember(initial) { mutableStateOf(if (initial.budget > 0) initial.budget.toString() else "") }
    // current is the draft with the parsed budget. A blank or non-numeric budget becomes 0; for
    // example, " 1500 " gives 1500 and "15k" gives 0.
    val current = draft.copy(budget = budget.trim().toLongOrNull() ?: 0)
    Text("طلب جديد", style = MaterialTheme.typography.titleLarge)
    // The checkbox switches kind between TRANSPORT and PURCHASE. Unchecking it always sets
    // PURCHASE, whatever the initial kind was.
    Row { Checkbox(draft.kind == "TRANSPORT", { draft = draft.copy(kind = if (it) "TRANSPORT" else "PURCHASE") }); Text("نقل فقط بدون شراء") }
    OutlinedTextField(draft.description, { draft = draft.copy(description = it) }, Modifier.fillMaxWidth(), label = { Text("ماذا تريد أن نوصل؟") })
    OutlinedTextField(budget, { budget = it }, Modifier.fillMaxWidth(), label = { Text("الميزانية التقريبية ل.س") })
    OutlinedTextField(draft.pickupLabel, { draft = draft.copy(pickupLabel = it) }, Modifier.fillMaxWidth(), label = { Text("مكان الاستلام") })
    OutlinedTextField(draft.destinationArea, { draft = draft.copy(destinationArea = it) }, Modifier.fillMaxWidth(), label = { Text("منطقة التسليم") })
    OutlinedTextField(draft.destinationDetail, { draft = draft.copy(destinationDetail = it) }, Modifier.fillMaxWidth(), label = { Text("تفاصيل العنوان") })
    // Publishing needs a non-blank description, pickup and destination area; the budget and
    // address detail may stay empty. onDone runs right after publish is called, which returns home
    // and clears formDraft.
    Button(onClick = { viewModel.publish(current); onDone() }, Modifier.fillMaxWidth(), enabled = !busy && current.description.isNotBlank() && current.pickupLabel.isNotBlank() && current.destinationArea.isNotBlank()) { Text("نشر الطلب") }
    Row {
        // Saving the draft keeps the form open and hands the parsed draft to the view model.
        TextButton(onClick = { viewModel.saveDraft(current) }, enabled = !busy, content = DeliveryLabels.saveDraftLabel)
        TextButton(onClick = onDone, content = DeliveryLabels.formBackLabel)
    }
}

/**
 * Finds the order by id in the latest state and shows its fields, map links and receipt, then the
 * steps that match the viewer's role and the chat.
 */
@Composable
internal fun OrderDetail(viewModel: AppViewModel, profile: AppUserProfile, state: DemoState, orderId: String, busy: Boolean, onBack: () -> Unit, onReorder: (OrderDraft) -> Unit) {
    val context = LocalContext.current
    TextButton(onClick = onBack, content = DeliveryLabels.backToOrdersLabel)
    val order = state.orders.firstOrNull { it.id == orderId }
    // Returns early until state holds the order, for example when a notification opens an id that
    // a refresh has not yet fetched.
    if (order == null) { Text("جارٍ تحميل الطلب…"); return }
    // A viewer can be neither the customer nor the assigned courier, such as a courier looking at
    // an OPEN order.
    val customer = order.customerId == profile.uid
    val courier = order.courierId == profile.uid
    // Opens the given URI with an ACTION_VIEW intent, so whichever app handles geo URIs opens it.
    val view: (String) -> Unit = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    Text(order.description, style = MaterialTheme.typography.titleLarge)
    Text("الحالة: ${statusNames[order.status] ?: order.status}")
    Text("الاستلام: ${order.pickupLabel}")
    // trim drops the trailing space when the address detail is empty.
    Text("التسليم: ${order.destinationArea} ${order.destinationDetail}".trim())
    if (order.deliveryFee > 0) Text("أجرة التوصيل: ${order.deliveryFee} ل.س")
    // The invoice line shows when there is a goods cost or proof text. trim drops the trailing
    // space when the proof is empty.
    if (order.goodsCost > 0 || order.proofText.isNotBlank()) Text("الفاتورة: ${order.goodsCost} ل.س ${order.proofText}".trim())
    if (order.cashPaidSyp > 0) Text("المبلغ المدفوع: ${order.cashPaidSyp} ل.س")
    if (order.cancelReason.isNotBlank()) Text("سبب الإلغاء: ${order.cancelReason}")
    // A geo:0,0 URI with an encoded q parameter asks the map app to search for the label text
    // instead of a coordinate.
    TextButton(onClick = { view("geo:0,0?q=" + Uri.encode(order.pickupLabel)) }, content = DeliveryLabels.pickupMapLabel)
    TextButton(onClick = { view("geo:0,0?q=" + Uri.encode("${order.destinationArea} ${order.destinationDetail}")) }, content = DeliveryLabels.destinationMapLabel)
    // The courier-location link appears only when both coordinates are set. The q parameter
    // repeats the same coordinates as the search point.
    if (order.courierLatitude != null && order.courierLongitude != null) TextButton(onClick = { view("geo:${order.courierLatitude},${order.courierLongitude}?q=${order.courierLatitude},${order.courierLongitude}") }, content = DeliveryLabels.courierLocationLabel)
    if (order.receiptPath.isNotBlank()) ReceiptImage(order.receiptPath)
    if (customer) CustomerSteps(viewModel, state, order, busy, onReorder)
    // Courier steps show to the assigned courier, and to any courier while the order is OPEN so
    // they can make an offer.
    if (courier || (profile.role == "COURIER" && order.status == "OPEN")) CourierSteps(viewModel, order, courier, busy)
    // The chat appears only for the customer or the assigned courier, and only after a courier has
    // been set.
    if ((customer || courier) && order.courierId.isNotBlank()) OrderChat(order.id, profile.uid)
}

/**
 * accepting holds the id of the offer waiting for confirmation. The dialog looks that id up in
 * state.offers, so if the offer drops out of state the dialog disappears.
 */
@Composable
private fun CustomerSteps(viewModel: AppViewModel, state: DemoState, order: DeliveryOrder, busy: Boolean, onReorder: (OrderDraft) -> Unit) {
    var accepting by remember { mutableStateOf<String?>(null) }
    var cancelling by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    if (order.status == "OPEN") {
        // Only PENDING offers for this order are listed.
        val offers = state.offers.filter { it.orderId == order.id && it.status == "PENDING" }
        Text(if (offers.isEmpty()) "لا توجد عروض بعد" else "العروض", style = MaterialTheme.typography.titleMedium)
        offers.forEach { offer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("أجرة التوصيل ${offer.deliveryFee} ل.س · البضاعة نحو ${offer.estimatedGoods} ل.س · ${offer.etaMinutes} دقيقة")
                    Button(onClick = { accepting = offer.id }, enabled = !busy, content = DeliveryLabels.acceptOfferLabel)
                }
            }
        }
    }
    // Confirming clears accepting before calling accept, so the dialog closes right away.
    state.offers.firstOrNull { it.id == accepting }?.let { offer ->
        AlertDialog(onDismissRequest = { accepting = null },
            confirmButton = { Button(onClick = { accepting = null; viewModel.accept(order, offer) }) { DeliveryLabels.confirmAgreementLabel() } },
            dismissButton = { TextButton(onClick = { accepting = null }, content = DeliveryLabels.acceptBackLabel) },
            text = { Text("توافق على أجرة ${offer.deliveryFee} ل.س، وتدفع للمندوب ثمن البضاعة حسب الفاتورة عند التسليم.") })
    }
    // The customer can cancel only while the order is OPEN or ASSIGNED.
    if (order.status in setOf("OPEN", "ASSIGNED")) TextButton(onClick = { cancelling = true }, enabled = !busy, content = DeliveryLabels.cancelOrderLabel)
    // Confirming needs a non-blank reason, and the reason is trimmed before it is passed to
    // cancel.
    if (cancelling) AlertDialog(onDismissRequest = { cancelling = false },
        confirmButton = { Button(onClick = { cancelling = false; viewModel.cancel(order, reason.trim()) }, enabled = reason.isNotBlank(), content = DeliveryLabels.confirmCancelLabel) },
        dismissButton = { TextButton(onClick = { cancelling = false }, content = DeliveryLabels.cancelBackLabel) },
        text = { OutlinedTextField(reason, { reason = it }, label = DeliveryLabels.cancelReasonLabel) })
    // Confirms the amount the courier reported, order.cashPaidSyp, unchanged.
    if (order.status == "CASH_REPORTED") Button(onClick = { viewModel.confirmCash(order, order.cashPaidSyp) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("تأكيد الاستلام ودفع ${order.cashPaidSyp} ل.س") }
    // A rating of 0 means the order is not rated yet. The five buttons pass 1 to 5 stars.
    if (order.status == "COMPLETED" && order.rating == 0) Row {
        Text("قيّم المندوب: ")
        for (stars in 1..5) TextButton(onClick = { viewModel.rate(order, stars) }, enabled = !busy) { Text("★$stars") }
    }
    if (order.status == "COMPLETED" && order.rating > 0) Text("تقييمك: ★${order.rating}")
    // A reorder copies kind, budget, description, pickup and destination into a new OrderDraft;
    // status, offers and fees are not carried over. DeliveryApp then opens the form with it.
    if (order.status in setOf("COMPLETED", "CANCELLED")) TextButton(onClick = {
        onReorder(OrderDraft(order.kind, order.budget, order.description, order.pickupLabel, order.destinationArea, order.destinationDetail))
    }, content = DeliveryLabels.reorderLabel)
}

/**
 * An OPEN order shows only the offer form. Otherwise only the assigned courier sees steps, which
 * follow the statuses ASSIGNED, PICKED_UP, ON_THE_WAY and DELIVERED.
 */
@Composable
private fun CourierSteps(viewModel: AppViewModel, order: DeliveryOrder, assigned: Boolean, busy: Boolean) {
    val context = LocalContext.current
    if (order.status == "OPEN") {
        var fee by remember { mutableStateOf("") }
        var goods by remember { mutableStateOf("") }
        var eta by remember { mutableStateOf("30") }
        OutlinedTextField(fee, { fee = it }, Modifier.fillMaxWidth(), label = { Text("أجرة التوصيل ل.س") })
        OutlinedTextField(goods, { goods = it }, Modifier.fillMaxWidth(), label = { Text("تقدير ثمن البضاعة ل.س") })
        OutlinedTextField(eta, { eta = it }, Modifier.fillMaxWidth(), label = { Text("مدة الوصول بالدقائق") })
        // A goods estimate or ETA that does not parse is sent as 0. Only the fee must parse to a
        // positive number; for example, a fee of "abc" keeps the button disabled.
        Button(onClick = { viewModel.offer(order, fee.toLongOrNull() ?: 0, goods.toLongOrNull() ?: 0, eta.toIntOrNull() ?: 0) }, Modifier.fillMaxWidth(), enabled = !busy && (fee.toLongOrNull() ?: 0) > 0) { Text("إرسال العرض") }
        // Returning here keeps the offer form as the only courier content for an OPEN order.
        return
    }
    // Non-assigned viewers of an order past OPEN see no courier steps.
    if (!assigned) return
    // Location is sent only in the active statuses and only while this detail screen is composed.
    if (order.status in activeStatuses) CourierLocation(viewModel, order.id)
    // The same button advances the order one step. Its label depends on whether the order is
    // ASSIGNED or PICKED_UP.
    if (order.status in setOf("ASSIGNED", "PICKED_UP")) Button(onClick = { viewModel.advance(order) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (order.status == "ASSIGNED") "وصلت إلى نقطة الاستلام" else "انطلقت نحو العميل") }
    // The purchase section hides once either a receipt path or proof text has been recorded.
    if (order.status in setOf("PICKED_UP", "ON_THE_WAY") && order.receiptPath.isBlank() && order.proofText.isBlank()) {
        var proof by remember { mutableStateOf("") }
        var cost by remember { mutableStateOf("") }
        var uploading by remember { mutableStateOf(false) }
        // The photo path is fixed per order id in the cache receipts folder, so a later photo for
        // the same order reuses that path.
        val photo = remember { File(context.cacheDir, "receipts/receipt-${order.id}.jpg") }
        // TakePicture reports false when no picture was saved, and then nothing is uploaded.
        val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
            if (!taken) return@rememberLauncherForActivityResult
            uploading = true
            // The photo goes up first; the purchase is recorded with the path the server returns.
            ReceiptStorageRepository().uploadReceipt(order.id, Uri.fromFile(photo)) { result ->
                uploading = false
                // On success, recordPurchase gets the typed cost, the trimmed proof and the
                // returned storage path. A failure becomes a view model message through errorText.
                result.onSuccess { viewModel.recordPurchase(order, cost.toLongOrNull() ?: 0, proof.trim(), it) }
                    .onFailure { viewModel.messages.tryEmit(viewModel.errorText(it)) }
            }
        }
        OutlinedTextField(cost, { cost = it }, Modifier.fillMaxWidth(), label = { Text("ثمن البضاعة ل.س") })
        OutlinedTextField(proof, { proof = it }, Modifier.fillMaxWidth(), label = DeliveryLabels.proofLabel)
        DeliveryLabels.proofHint()
        // mkdirs creates the receipts folder before the camera writes to it. getUriForFile accepts
        // only files under the paths configured for this authority.
        Button(onClick = {
            photo.parentFile?.mkdirs()
            camera.launch(FileProvider.getUriForFile(context, "com.example.localdelivery.receipts", photo))
        }, Modifier.fillMaxWidth(), enabled = !busy && !uploading, content = DeliveryLabels.cameraLabel)
        // Recording without a photo needs proof text and passes an empty receipt path. An
        // unparsable cost is sent as 0.
        Button(onClick = { viewModel.recordPurchase(order, cost.toLongOrNull() ?: 0, proof.trim(), "") }, Modifier.fillMaxWidth(), enabled = !busy && proof.isNotBlank()) { Text("تسجيل الشراء") }
    }
    if (order.status == "ON_THE_WAY") Button(onClick = { viewModel.confirmDelivery(order) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("تأكيد التسليم") }
    if (order.status == "DELIVERED") {
        // The cash field starts at the delivery fee plus the goods cost; for example, 5000 and
        // 12000 give 17000. The value is remembered, so later changes to the order do not refill
        // it.
        var cash by remember { mutableStateOf((order.deliveryFee + order.goodsCost).toString()) }
        OutlinedTextField(cash, { cash = it }, Modifier.fillMaxWidth(), label = { Text("المبلغ المستلم ل.س") })
        // A blank, non-numeric or zero amount keeps the report button disabled.
        Button(onClick = { viewModel.reportCash(order, cash.toLongOrNull() ?: 0) }, Modifier.fillMaxWidth(), enabled = !busy && (cash.toLongOrNull() ?: 0) > 0) { Text("تسجيل المبلغ المستلم") }
    }
}

/** Sends the device's last known location every 30 seconds while the order is active and on screen. */
@Composable
private fun CourierLocation(viewModel: AppViewModel, orderId: String) {
    val context = LocalContext.current
    // The permission result is ignored. The loop below checks the permission again on each pass,
    // so a grant takes effect within one interval.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on orderId. Leaving composition cancels the coroutine at its delay, which stops the
    // loop.
    LaunchedEffect(orderId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        while (true) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // GPS is tried first and the network provider second. If both have no last known
                // location, nothing is sent on this pass.
                val location = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                location?.let { viewModel.updateCourierLocation(orderId, it.latitude, it.longitude) }
            }
            // Waits 30000 ms, that is 30 seconds, between sends.
            delay(30_000)
        }
    }
}

/**
 * Downloads the receipt bytes once per path and decodes them into a bitmap, with a small preview
 * and a zoom dialog.
 */
@Composable
private fun ReceiptImage(path: String) {
    var image by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    var zoom by remember { mutableStateOf(false) }
    LaunchedEffect(path) {
        ReceiptStorageRepository().downloadReceiptBytes(path) { result ->
            result.onSuccess { bytes -> image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    // The loading text stays until a decode succeeds, including when the download fails or the
    // bytes cannot be decoded.
    val bitmap = image ?: run { Text("جارٍ تحميل صورة الفاتورة…"); return }
    Image(bitmap, contentDescription = "صورة الفاتورة", modifier = Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Fit)
    TextButton(onClick = { zoom = true }, content = DeliveryLabels.zoomReceiptLabel)
    // The zoom dialog shows the same bitmap at a larger fixed height.
    if (zoom) AlertDialog(onDismissRequest = { zoom = false }, confirmButton = { TextButton(onClick = { zoom = false }, content = DeliveryLabels.zoomCloseLabel) },
        text = { Image(bitmap, contentDescription = "صورة الفاتورة مكبرة", modifier = Modifier.fillMaxWidth().height(480.dp), contentScale = ContentScale.Fit) })
}

/** The order's chat: polled while on screen, fetched again right after a message is sent. */
@Composable
private fun OrderChat(orderId: String, uid: String) {
    // One repository is kept for the lifetime of the chat composable.
    val chat = remember { OrderChatRepository() }
    // Keyed on orderId, so switching orders starts with an empty list.
    var messages by remember(orderId) { mutableStateOf<List<OrderChatMessage>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on orderId and reload. Incrementing reload removes the old listener and registers a
    // new one, which fetches the messages again.
    DisposableEffect(orderId, reload) {
        // Every successful update replaces the list and clears any earlier error.
        val registration = chat.listen(orderId, { messages = it; error = null }, { error = it })
        onDispose { registration.remove() }
    }
    Text("المحادثة", style = MaterialTheme.typography.titleMedium)
    // Messages from this uid get the "you" prefix; every other sender gets the other-party prefix.
    messages.forEach { Text((if (it.senderId == uid) "أنت: " else "الطرف الآخر: ") + it.text) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("رسالة") })
    // On success the text is cleared and reload is incremented to refetch. On failure the
    // exception message is shown as the error.
    Button(onClick = { chat.send(orderId, text) { result -> result.onSuccess { text = ""; reload++ }.onFailure { error = it.message } } }, enabled = text.isNotBlank()) { Text("إرسال الرسالة") }
}

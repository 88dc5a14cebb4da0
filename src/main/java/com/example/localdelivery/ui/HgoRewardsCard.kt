/*
 * Shows a card with the user's HGO reward status, fetched from a remote action endpoint, and lets
 * the user refresh it. The composable keeps three remembered states: the fetched map, a failure
 * flag and a retry counter. A launched effect fills them, and the body reads the map's fields to
 * pick one message. Pressing the button increases the counter, which restarts the effect. A
 * separate DisposableEffectScope helper fills the same two states from a Firebase callable
 * instead.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.localdelivery.data.CloudflareRuntime
import com.google.firebase.functions.FirebaseFunctions
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * For normal users: 5 HGO delivery through orders, one 6th HGO delivery free.
 * For couriers: the balance is HGO-subsidy credit.
 */
@Composable
fun HgoRewardsCard(uid: String, refreshKey: Int, courier: Boolean) {
    // All three states are keyed on uid, so switching user starts again from a null map, no
    // failure and zero retries.
    val rewardsStatus = remember(uid) { mutableStateOf<Map<*, *>?>(null) }
    val loadFailed = remember(uid) { mutableStateOf(false) }
    val retryCount = remember(uid) { mutableStateOf(0) }
    // Changing any key cancels the running request and starts a new one; retryCount serves only as
    // such a key.
    LaunchedEffect(uid, refreshKey, retryCount.value) {
        // The previous map stays on screen while the new request runs.
        loadFailed.value = false
        try {
            val response = CloudflareRuntime.client.request("/mobile/action", JSONObject().put("action", "RewardsStatus").put("operationId", UUID.randomUUID().toString()))
            // Copies the JSON fields into a map; an explicit JSON null arrives as JSONObject.NULL
            // and falls to the defaults below.
            rewardsStatus.value = response.keys().asSequence().associateWith { response.opt(it) }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { rewardsStatus.value = null; loadFailed.value = true }
    }
    // Comparing with true makes a missing or non-boolean value count as inactive.
    val active = rewardsStatus.value?.get("active") == true
    // Any numeric type is accepted and truncated, so 1500.9 becomes 1500; a missing value gives 0.
    val courierCredit = (rewardsStatus.value?.get("courierCredit") as? Number)?.toLong() ?: 0L
    val progress = (rewardsStatus.value?.get("progress") as? Number)?.toInt() ?: 0
    val availableRewards = (rewardsStatus.value?.get("availableRewards") as? Number)?.toInt() ?: 0
    // Hides the card only after a successful load that offers nothing: inactive, credit of 0 or
    // less, and no rewards. With active false but availableRewards 1, a non-courier sees the ended
    // message.
    if (!loadFailed.value && rewardsStatus.value != null && !active && courierCredit <= 0L && availableRewards <= 0) return

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (courier) "تعويضات عرض HGO" else "5 طلبات والسادس توصيله علينا")
            // Branches are checked in order, so a courier sees the credit text even when active is
            // true.
            when {
                loadFailed.value -> Text("تعذر تحديث رصيد العرض؛ أعد المحاولة.")
                rewardsStatus.value == null -> Text("جارٍ قراءة رصيد العرض…")
                courier -> {
                    Text("رصيد تعويضك المتبقي: $courierCredit ل.س")
                    Text("يخصم من مستحقات HGO الحالية أو القادمة ويبقى محفوظاً بعد انتهاء العرض.")
                }
                active -> {
                    Text("التقدم نحو المكافأة: $progress / 5")
                    if (availableRewards > 0) Text("استحققت توصيلاً مجانياً؛ لديك $availableRewards مكافأة متاحة.")
                    Text("يُحسب الطلب المكتمل بعد تأكيد المبلغ. الطلب المجاني لا يزيد العداد. ثمن البضاعة غير مشمول.")
                    Text("تُطبّق المكافأة عند قبول عرض مندوب يستخدم النسخة المحدّثة. العرض حتى نهاية 20 نوفمبر 2026 بتوقيت دمشق.")
                }
                else -> Text("انتهت فترة استخدام مكافآت هذا العرض.")
            }
            TextButton(onClick = { retryCount.value += 1 }) { Text("تحديث") }
        }
    }
}

// Reads the rewards status through the Firebase callable; results arriving after disposal are ignored.
private fun DisposableEffectScope.loadRewardsStatusFromFirebase(
    loadFailed: MutableState<Boolean>,
    rewardsStatus: MutableState<Map<*, *>?>,
): DisposableEffectResult {
    var current = true
    loadFailed.value = false
    // A result that is not a map is cast to null, which the card shows as still loading.
    FirebaseFunctions.getInstance("us-central1").getHttpsCallable("getHgoRewardsStatus").call()
        .addOnSuccessListener { result -> if (current) rewardsStatus.value = result.data as? Map<*, *> }
        .addOnFailureListener {
            if (current) {
                rewardsStatus.value = null
                loadFailed.value = true
            }
        }
    // Returns the dispose handle that clears the flag shared with both listeners.
    return onDispose { current = false }
}

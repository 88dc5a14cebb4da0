/*
 * Keeps the app's content behind a signed-in, enabled account whose session and HTTP client come
 * from CloudflareRuntime. CloudflareAuthGate watches the session; with none it shows
 * CloudflareLogin, whose login or register ends by saving a session, and that save switches the
 * gate over. With a session it loads the profile from "/me" and syncs the FCM token. For a
 * customer who asked to be a courier, it also checks "/mobile/state" for a pending courier
 * application, then shows a pending screen or CourierCloudflareApplication instead of content. The
 * retry counter is the only reload trigger, and clearing the session from any screen returns to
 * login.
 */
package com.example.localdelivery

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.example.localdelivery.data.CloudflareRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CloudflareAuthGate(content: @Composable (AppUserProfile) -> Unit) {
    // A null session means signed out, including right after sessions.clear() from any sign-out
    // button below.
    val session by CloudflareRuntime.sessions.state.collectAsState()
    if (session == null) {
        CloudflareLogin()
        return
    }
    val client = CloudflareRuntime.client
    val scope = rememberCoroutineScope()
    // Keyed on uid so a different account starts with no profile instead of the previous user's;
    // the other states survive a uid change but are reset by the effect's first lines.
    val profile = remember(session?.uid) { mutableStateOf<AppUserProfile?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    // Starts true so the first composition shows the spinner rather than the disabled-account text
    // while profile is still null.
    val loading = remember { mutableStateOf(true) }
    val pending = remember { mutableStateOf(false) }
    // Re-runs whenever the signed-in uid changes or the retry counter is bumped, not on a token
    // refresh; every retry or refresh button on this screen works by incrementing that counter.
    LaunchedEffect(session?.uid, retry.intValue) {
        loading.value = true
        error.value = null
        // Rethrowing CancellationException lets the effect stop quietly when uid or retry changes
        // mid-request; any other failure becomes the error message, and finally clears loading in
        // every outcome.
        try {
            val me = client.request("/me")
            // Runs before the profile is assigned, so if it throws, the error branch is taken and
            // the profile keeps its earlier value.
            FcmTokenRepository.syncCurrentToken()
            // getString and getBoolean throw on a missing uid, role or enabled, which surfaces as
            // the error screen, while the opt fields fall back to empty strings or zero. Role and
            // requestedAccountType are uppercased so the comparisons below ignore server casing.
            profile.value = AppUserProfile(me.getString("uid"), me.optString("email"), me.optString("phone"), me.getString("role").uppercase(), me.getBoolean("enabled"), me.optString("hgoId"), me.optLong("courierSuspendedUntil"), me.optInt("courierRatingWarningStars"), me.optLong("courierRatingWarningAt"), me.optString("requestedAccountType").uppercase())
            if (profile.value?.role == "CUSTOMER" && profile.value?.requestedAccountType == "COURIER") {
                val state = client.request("/mobile/state")
                val applications = state.getJSONArray("partnerApplications")
                // True only if some application has both type COURIER and status PENDING; for
                // example, a single REJECTED courier application gives false, so the form is
                // offered again.
                pending.value = (0 until applications.length()).any { index -> applications.getJSONObject(index).optString("type") == "COURIER" && applications.getJSONObject(index).optString("status") == "PENDING" }
            }
        } catch (error: CancellationException) { throw error } catch (failure: Exception) { error.value = failure.message ?: "تعذر قراءة الحساب" } finally { loading.value = false }
    }
    // Each branch returns early, so the checks run in a fixed order: loading, error, missing or
    // disabled profile, courier request, and only then content.
    if (loading.value) { Column(Modifier.fillMaxSize().padding(24.dp)) { CircularProgressIndicator(); Text("جارٍ تحميل الحساب…") } ; return }
    // Retry reruns the effect by bumping the counter; sign-out clears the session, which makes the
    // gate show the login screen.
    error.value?.let { message -> Column(Modifier.padding(24.dp)) { Text(message); Button(onClick = { retry.intValue++ }) { Text("إعادة المحاولة") }; TextButton(onClick = { scope.launch { CloudflareRuntime.sessions.clear() } }) { Text("تسجيل الخروج") } }; return }
    val currentProfile = profile.value
    if (currentProfile == null || !currentProfile.enabled) { Text("الحساب غير مفعّل", Modifier.padding(24.dp)); return }
    // Such a customer never reaches content. A pending request shows the status screen, whose
    // refresh reruns the effect. Otherwise the form is shown, and its success callback bumps retry
    // so the new PENDING application is found.
    if (currentProfile.role == "CUSTOMER" && currentProfile.requestedAccountType == "COURIER") {
        if (pending.value) Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("طلب انضمامك كمندوب قيد المراجعة"); Text("ستراجع الإدارة بياناتك وتتواصل معك للتحقق من رقم الهاتف."); Button(onClick = { retry.intValue++ }) { Text("تحديث الحالة") }; TextButton(onClick = { scope.launch { CloudflareRuntime.sessions.clear() } }) { Text("تسجيل الخروج") }
        } else CourierCloudflareApplication(currentProfile.phone) { retry.intValue++ }
        return
    }
    // Keyed by uid so the content's state is rebuilt when the signed-in account changes
    key(currentProfile.uid) { content(currentProfile) }
}

@Composable
private fun CloudflareLogin() {
    val client = CloudflareRuntime.client
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val mode = remember { mutableStateOf("login") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val transferCode = remember { mutableStateOf("") }
    val agreeCourier = remember { mutableStateOf(false) }
    val agreeTerms = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("HGO", style = MaterialTheme.typography.headlineLarge); Text("خطوة واضحة لكل مشوار")
        Text(when (mode.value) { "register" -> "إنشاء حساب"; "reset" -> "انتقال الحساب وتعيين كلمة المرور"; else -> "تسجيل الدخول" }, style = MaterialTheme.typography.titleLarge)
        // The reset request still sends email.value as its identifier while this field is hidden,
        // and switching into reset keeps whatever email was typed.
        if (mode.value != "reset") OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("البريد الإلكتروني أو رقم الهاتف") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        else Text("استخدم رمز الانتقال الذي تسلّمته من الإدارة بعد التحقق من هويتك.")
        if (mode.value == "reset") OutlinedTextField(transferCode.value, { transferCode.value = it }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("رمز الانتقال") }, visualTransformation = PasswordVisualTransformation())
        // One password field is shared by all modes, and every mode switch below clears it.
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text(if (mode.value == "login") "كلمة المرور" else "كلمة مرور جديدة: 12 محرفاً على الأقل") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        if (mode.value == "register") {
            OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), enabled = !loading.value, label = { Text("رقم الهاتف 09XXXXXXXX") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            Row { Checkbox(agreeCourier.value, { agreeCourier.value = it }, enabled = !loading.value); Text("أريد الانضمام كمندوب") }
            Row { Checkbox(agreeTerms.value, { agreeTerms.value = it }, enabled = !loading.value); Text("أوافق على شروط HGO وسياسة الخصوصية") }
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example"))) }) { Text("قراءة الشروط وسياسة الخصوصية") }
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Enabled only when not loading, the password is not blank, and, in register mode, the
        // terms box is ticked.
        Button(onClick = {
            loading.value = true
            message.value = null
            scope.launch {
                try {
                    if (mode.value == "reset") {
                        // Sent without a session because the user is not signed in. On success the
                        // fields are cleared and the mode returns to login; return@launch skips
                        // the session save, and finally still clears loading.
                        client.requestUnauthenticated("/mobile/password/reset", JSONObject().put("identifier", email.value.trim()).put("transferCode", transferCode.value).put("newPassword", password.value))
                        message.value = "تم تغيير الحساب وكلمة المرور. سجّل الدخول بالبريد الجديد وكلمة المرور الجديدة."
                        email.value = ""
                        password.value = ""
                        transferCode.value = ""
                        mode.value = "login"
                        return@launch
                    }
                    val session = if (mode.value == "login") {
                        client.login(email.value.trim(), password.value)
                    } else {
                        // Requests the COURIER account type when the courier box is ticked, and
                        // sends the terms and privacy versions as the accepted documents.
                        client.register(email.value.trim(), password.value, phone.value.trim(), if (agreeCourier.value) "COURIER" else "CUSTOMER", listOf(TermsDocuments.TERMS_VERSION, TermsDocuments.PRIVACY_VERSION))
                    }
                    // The session is saved before the token sync, so if the sync throws, the error
                    // text shows even though sign-in already took effect.
                    CloudflareRuntime.sessions.save(session)
                    FcmTokenRepository.syncCurrentToken()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    message.value = error.message ?: "تعذر إكمال العملية"
                } finally {
                    loading.value = false
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !loading.value && password.value.isNotBlank() && (mode.value != "register" || agreeTerms.value)) { Text(when (mode.value) { "login" -> "دخول"; "reset" -> "تعيين كلمة المرور"; else -> "إنشاء الحساب" }) }
        // Leaving register or reset clears the password and transfer code. Entering either from
        // login clears only the password, so a typed email carries over.
        if (mode.value != "login") TextButton(onClick = { mode.value = "login"; password.value = ""; transferCode.value = ""; message.value = null }, enabled = !loading.value) { Text("عندي حساب بالفعل") }
        else {
            TextButton(onClick = { mode.value = "register"; password.value = ""; message.value = null }, enabled = !loading.value) { Text("إنشاء حساب عميل") }
            TextButton(onClick = { mode.value = "reset"; password.value = ""; message.value = null }, enabled = !loading.value) { Text("لدي رمز انتقال وكلمة مرور مؤقتة") }
        }
    }
}

@Composable
private fun CourierCloudflareApplication(phone: String, onSubmitted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val fullName = remember { mutableStateOf("") }
    val nationalId = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val vehicle = remember { mutableStateOf("") }
    val terms = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("طلب الانضمام كمندوب", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(fullName.value, { fullName.value = it }, Modifier.fillMaxWidth(), label = { Text("الاسم الكامل") })
        OutlinedTextField(nationalId.value, { nationalId.value = it }, Modifier.fillMaxWidth(), label = { Text("الرقم الوطني") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(age.value, { age.value = it }, Modifier.fillMaxWidth(), label = { Text("العمر") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("العنوان الدائم") })
        OutlinedTextField(vehicle.value, { vehicle.value = it }, Modifier.fillMaxWidth(), label = { Text("نوع المركبة ورقمها") })
        Row { Checkbox(terms.value, { terms.value = it }); Text("أوافق على شروط المندوب واستخدام بيانات الهوية للمراجعة") }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when not loading and the terms box is ticked; no field is checked for
        // content before sending.
        Button(onClick = {
            loading.value = true
            message.value = null
            scope.launch {
                try {
                    // A blank or non-numeric age is sent as 0. termsAccepted is always true here
                    // because the button requires the box, and the text fields are trimmed.
                    CloudflareRuntime.client.request("/partner/apply", JSONObject().put("type", "COURIER").put("courierFullName", fullName.value.trim()).put("courierNationalId", nationalId.value.trim()).put("courierAge", age.value.trim().toIntOrNull() ?: 0).put("courierAddress", address.value.trim()).put("courierVehicleInfo", vehicle.value.trim()).put("termsAccepted", terms.value).put("idFrontPath", "mobile/null").put("idBackPath", "mobile/null").put("selfiePath", "mobile/null"))
                    FcmTokenRepository.syncCurrentToken()
                    // Called only after both the request and the token sync succeed; in the gate
                    // it increments retry, so "/mobile/state" is read again and the pending screen
                    // appears.
                    onSubmitted()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    message.value = error.message ?: "تعذر إرسال الطلب"
                } finally {
                    loading.value = false
                }
            }
        }, enabled = !loading.value && terms.value) { Text("إرسال الطلب") }
        // runCatching ignores any failure of the cancel request, so the session is cleared and the
        // user signed out either way.
        TextButton(onClick = { scope.launch { runCatching { CloudflareRuntime.client.request("/partner/cancel", JSONObject()) }; CloudflareRuntime.sessions.clear() } }) { Text("إلغاء وتسجيل الخروج") }
    }
}

/*
 * Drives the app's account screens under Robolectric against a local test backend, one scenario
 * per test: sign-in, failed sign-in, registration, account transfer by code, the courier-applicant
 * gate, and session refresh and expiry. Each test first calls backend(), whose result exposes the
 * server's users and its stop and start. It then seeds accounts through register or the backend's
 * configuration block, and calls launch() before any screen helper such as type, click or waitFor.
 * Results are checked on screen and on the shared session store, whose state value is null once
 * signed out.
 */
package com.example.localdelivery

import com.example.localdelivery.ScreenDriver.api
import com.example.localdelivery.ScreenDriver.backend
import com.example.localdelivery.ScreenDriver.click
import com.example.localdelivery.ScreenDriver.enabled
import com.example.localdelivery.ScreenDriver.launch
import com.example.localdelivery.ScreenDriver.register
import com.example.localdelivery.ScreenDriver.shows
import com.example.localdelivery.ScreenDriver.signIn
import com.example.localdelivery.ScreenDriver.tick
import com.example.localdelivery.ScreenDriver.token
import com.example.localdelivery.ScreenDriver.type
import com.example.localdelivery.ScreenDriver.waitFor
import com.example.localdelivery.ScreenDriver.waitUntil
import com.example.localdelivery.data.CloudflareRuntime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1–5: sign in, register, account transfer, the account gate, staying signed in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Test
    fun signInOpensTheCustomerHome() {
        backend()
        register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        waitFor("HGO HGO-")
        // The signed-in client and the session store must agree on the uid, so seeing the home
        // screen alone does not pass the test.
        assertEquals(CloudflareRuntime.client.uid, CloudflareRuntime.sessions.state.value?.uid)
    }

    @Test
    fun wrongPasswordShowsTheServerErrorAndBlankPasswordKeepsTheButtonOff() {
        backend()
        register("sara@example.com", "0911111111")
        launch()
        type("البريد الإلكتروني أو رقم الهاتف", "sara@example.com")
        // Only the identifier is filled at this point, so the sign-in button is expected to stay
        // disabled; this check has to come before the password is typed.
        assertFalse(enabled("دخول"))
        type("كلمة المرور", "not-the-password")
        click("دخول", exact = true)
        waitFor("البريد أو كلمة المرور غير صحيحة")
        // A rejected password must leave no session behind.
        assertNull(CloudflareRuntime.sessions.state.value)
    }

    @Test
    fun registerWithTermsSignsTheNewCustomerIn() {
        val server = backend()
        launch()
        click("إنشاء حساب عميل")
        type("البريد الإلكتروني أو رقم الهاتف", "new@example.com")
        type("كلمة مرور جديدة", ScreenDriver.PASSWORD)
        type("رقم الهاتف 09XXXXXXXX", "0922222222")
        // Every field is filled here, so only the unticked terms box can keep the create button
        // disabled; tick(1) then ticks the box the button waits on.
        assertFalse("terms unticked", enabled("إنشاء الحساب"))
        tick(1)
        click("إنشاء الحساب")
        waitFor("HGO HGO-")
        // The newly registered user is the last entry in the server's user list and must carry the
        // customer role.
        assertEquals("CUSTOMER", server.users.last().role)
    }

    @Test
    fun transferCodeMovesTheAccountAndSetsItsPassword() {
        // The configuration block maps the code T-123 to the phone 0933333333, which ties the
        // transfer to the account registered on the next line.
        backend { transferCodes["T-123"] = "0933333333" }
        register("old@example.com", "0933333333")
        launch()
        // The identifier typed on the login screen stays for reset mode: the account moves to it.
        type("البريد الإلكتروني أو رقم الهاتف", "moved@example.com")
        click("لدي رمز انتقال وكلمة مرور مؤقتة")
        type("رمز الانتقال", "T-123")
        type("كلمة مرور جديدة", "another-password-9")
        click("تعيين كلمة المرور")
        waitFor("تم تغيير الحساب وكلمة المرور")
        // Signing in with the new identifier and the new password proves that both moved.
        signIn("moved@example.com", "another-password-9")
        waitFor("HGO HGO-")
    }

    @Test
    fun courierApplicantAppliesWaitsAndEntersAsCourierOnceApproved() {
        backend()
        // An account registered as COURIER lands on the application form, not the courier home,
        // until an admin approves it.
        register("rami@example.com", "0944444444", accountType = "COURIER")
        launch()
        signIn("rami@example.com")
        waitFor("طلب الانضمام كمندوب")
        type("الاسم الكامل", "Rami Ali Hasan")
        type("العنوان الدائم", "Mezzeh")
        tick(0)
        click("إرسال الطلب")
        waitFor("طلب انضمامك كمندوب قيد المراجعة")
        val admin = token(ScreenDriver.ADMIN_EMAIL, ScreenDriver.ADMIN_PASSWORD)
        // The admin reads the pending application from the mobile state; index 0 holds because
        // this test files the only application.
        val application = api("/mobile/state", token = admin).getJSONArray("partnerApplications").getJSONObject(0)
        ScreenDriver.action(admin, "ReviewApplication", JSONObject().put("id", application.getString("id")).put("status", "APPROVED"))
        // The screen does not pick up the approval by itself; pressing the status refresh reloads
        // it, and the courier home is then expected.
        click("تحديث الحالة")
        waitFor("مستحقات HGO")
    }

    @Test
    fun applicantCancelsAndIsSignedOut() {
        val server = backend()
        register("rami@example.com", "0944444444", accountType = "COURIER")
        launch()
        signIn("rami@example.com")
        waitFor("طلب الانضمام كمندوب")
        click("إلغاء وتسجيل الخروج")
        waitFor("تسجيل الدخول")
        assertNull(CloudflareRuntime.sessions.state.value)
        // Cancelling clears the requested account type on the server, which is stored as an empty
        // string.
        assertEquals("", server.users.last().requestedAccountType)
    }

    @Test
    fun gateShowsErrorWithRetryAndDisabledAccounts() {
        val server = backend()
        register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        waitFor("HGO HGO-")
        // The port is kept from the endpoint so the server can come back on the same address the
        // app already uses.
        val port = ScreenDriver.endpoint.substringAfterLast(':').toInt()
        server.stop()
        // The account is disabled while the server is down, so the retry must show the
        // disabled-account message rather than the home screen.
        server.users.last().enabled = false
        // A new activity loads the account again, against a server that is down.
        launch()
        // The 20,000 ms wait gives the failing load time to give up and show the retry button.
        waitFor("إعادة المحاولة", 20_000)
        server.start(port)
        click("إعادة المحاولة")
        waitFor("الحساب غير مفعّل")
    }

    @Test
    fun nearExpiryTokenIsRefreshedAnd401ReturnsToLogin() {
        backend()
        register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        waitFor("HGO HGO-")
        val first = CloudflareRuntime.sessions.state.value!!
        // Thirty seconds left: the next call refreshes first.
        CloudflareRuntime.sessions.save(first.copy(expiresAt = System.currentTimeMillis() + 30_000))
        runBlocking { CloudflareRuntime.client.request("/me") }
        val second = CloudflareRuntime.sessions.state.value!!
        // A refresh must rotate both the access token and the refresh token.
        assertTrue(second.token != first.token && second.refreshToken != first.refreshToken)
        // The server forgets the session; the next call's 401 clears it and the login screen returns.
        api("/auth/logout", JSONObject(), second.token)
        // runCatching swallows the call's failure; what matters is its effect on the session store
        // and the screen.
        runCatching { runBlocking { CloudflareRuntime.client.request("/me") } }
        waitUntil("back to login") { shows("تسجيل الدخول") && CloudflareRuntime.sessions.state.value == null }
    }

    @Test
    fun expiredRefreshTokenEndsTheSession() {
        // Access tokens last 30,000 ms, which already falls inside the thirty-second window that
        // forces a refresh. Refresh tokens last 1 ms, so the first refresh after sign-in fails,
        // the session ends and the login screen returns.
        backend { tokenMillis = 30_000; refreshMillis = 1 }
        register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        waitFor("تسجيل الدخول")
        assertNull(CloudflareRuntime.sessions.state.value)
    }
}

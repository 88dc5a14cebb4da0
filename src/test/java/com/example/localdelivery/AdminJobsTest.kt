/*
 * Covers admin work through the app's screens against the local test backend: settling courier
 * commission transfers, approving commissions and courier applications, finding a user by number,
 * messaging and unbinding a courier device. It also covers notifications, the side menu and a
 * failed state reload for an ordinary customer. Fixtures are built straight through the API with
 * register, courier, completedOrder, publish and action, which pass bearer tokens around, and only
 * then does a test launch the app and sign in. Private helpers bundle the repeated setup: a
 * courier with a submitted transfer, an admin sign-in and a user search by number.
 */
package com.example.localdelivery

import android.content.ClipboardManager
import android.content.Context
import com.example.localdelivery.ScreenDriver.ADMIN_EMAIL
import com.example.localdelivery.ScreenDriver.ADMIN_PASSWORD
import com.example.localdelivery.ScreenDriver.action
import com.example.localdelivery.ScreenDriver.admin
import com.example.localdelivery.ScreenDriver.api
import com.example.localdelivery.ScreenDriver.backend
import com.example.localdelivery.ScreenDriver.click
import com.example.localdelivery.ScreenDriver.completedOrder
import com.example.localdelivery.ScreenDriver.courier
import com.example.localdelivery.ScreenDriver.launch
import com.example.localdelivery.ScreenDriver.publish
import com.example.localdelivery.ScreenDriver.register
import com.example.localdelivery.ScreenDriver.shows
import com.example.localdelivery.ScreenDriver.signIn
import com.example.localdelivery.ScreenDriver.step
import com.example.localdelivery.ScreenDriver.type
import com.example.localdelivery.ScreenDriver.waitFor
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
import org.robolectric.RuntimeEnvironment

/** Jobs 10–14: admin, messages with the admin, notifications, menu, sync errors. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    /**
     * Screen labels are kept as escaped text; the transfers label is also what signInAsAdmin waits
     * for, so seeing it marks the admin home.
     */
    private val transfers = "\u0627\u0639\u062a\u0645\u0627\u062f \u062d\u0648\u0627\u0644\u0629 Sham Cash"
    private val approve = "\u0627\u0639\u062a\u0645\u0627\u062f"
    private val reject = "\u0631\u0641\u0636"
    /**
     * The application context, used to read the system clipboard after the copy action in the menu
     * test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads a courier's total due through the CourierDebt action, using the courier's token.
     */
    private fun debt(courier: String) = action(courier, "CourierDebt").getLong("totalDue")

    /** A courier who owes 500 SYP on an approved commission and sent a transfer number for it. */
    private fun submittedTransfer(): String {
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        val id = completedOrder(customer, courier)
        // Approving at a verified fee of 5000 produces the 500 due that the helper's doc names;
        // the commission test below checks the same one-tenth ratio, with 4000 giving 400.
        action(admin(), "ApproveCommission", JSONObject().put("orderId", id).put("verifiedDeliveryFee", 5000))
        // The commission request has to exist before a transfer reference can be submitted against
        // its requestId, so these three actions must run in this order.
        val request = action(courier, "CreateCommissionRequest", JSONObject().put("orderId", id)).getString("requestId")
        action(courier, "SubmitCommissionTransfer", JSONObject().put("requestId", request).put("transferReference", "SC-1"))
        // Returns the courier's token, which debt() needs.
        return courier
    }

    /**
     * Launches the app and signs in with the fixed admin credentials. Waiting for the transfers
     * label makes later clicks run on the admin home rather than the login screen.
     */
    private fun signInAsAdmin() {
        launch()
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitFor(transfers)
    }

    /**
     * Types a user number into the search field and presses the search button, matching its label
     * exactly.
     */
    private fun findUser(hgoId: String) {
        type("رقم HGO", hgoId)
        click("بحث", exact = true)
    }

    @Test
    fun adminVerifiesATransferAndTheDebtDrops() {
        backend()
        val courier = submittedTransfer()
        // The debt is checked both before and after, so the drop to 0 can only come from the
        // approval made on screen.
        assertEquals(500, debt(courier))
        signInAsAdmin()
        click(transfers)
        waitFor("حوالة SC-1")
        click(approve, exact = true)
        waitFor("تم اعتماد الحوالة وتسويتها")
        assertEquals(0, debt(courier))
    }

    @Test
    fun rejectedTransferLeavesTheDebt() {
        backend()
        val courier = submittedTransfer()
        signInAsAdmin()
        click(transfers)
        click(reject, exact = true)
        waitFor("تم رفض الحوالة")
        // Rejecting the transfer must leave the 500 due untouched.
        assertEquals(500, debt(courier))
    }

    @Test
    fun adminApprovesACommissionWithTheVerifiedFee() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        // The order is completed with a fee of 5000 but not yet approved, so the admin home lists
        // it for commission approval.
        completedOrder(customer, courier, "Bread", 5000)
        signInAsAdmin()
        type("أجرة التوصيل المتحقق منها ل.س", "4000")
        click("اعتماد العمولة")
        waitFor("تم اعتماد العمولة")
        // The due follows the typed verified fee, not the order's 5000: 4000 gives 400.
        assertEquals(400, debt(courier))
    }

    @Test
    fun adminApprovesACourierApplication() {
        backend()
        val applicant = register("rami@example.com", "0944444444", "COURIER")
        // The applicant applies directly through the API, so the application is already waiting
        // when the admin home opens.
        api("/partner/apply", JSONObject().put("type", "COURIER").put("courierFullName", "Rami Ali Hasan").put("termsAccepted", true), applicant)
        signInAsAdmin()
        waitFor("\u0645\u0646\u062f\u0648\u0628")
        click(approve, exact = true)
        // The approval is confirmed on the server by polling the applicant's own profile until its
        // role reads COURIER.
        ScreenDriver.waitUntil("role changed") { api("/me", token = applicant).getString("role") == "COURIER" }
    }

    @Test
    fun adminFindsAUserMessagesThemAndReadsTheirReply() {
        backend()
        val user = register("sara@example.com", "0911111111")
        // The user's number is read from their own profile, so the search runs with a real value.
        val hgoId = api("/me", token = user).getString("hgoId")
        signInAsAdmin()
        findUser(hgoId)
        waitFor("sara@example.com")
        // A near-expiry refresh keeps the view model and the screen: the found user and the typed id stay.
        CloudflareRuntime.sessions.save(CloudflareRuntime.sessions.state.value!!.copy(expiresAt = System.currentTimeMillis() + 30_000))
        runBlocking { CloudflareRuntime.client.request("/me") }
        // Gives the screen time to settle after the refresh, before checking that the found user
        // and the typed number are still shown.
        ScreenDriver.idle(500)
        assertTrue(shows("sara@example.com") && shows("رقم HGO $hgoId"))
        click("\u0645\u0631\u0627\u0633\u0644\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645")
        type("\u0627\u0643\u062a\u0628 \u0631\u0633\u0627\u0644\u0629", "Please confirm your phone")
        click("إرسال", exact = true)
        waitFor("تم إرسال الرسالة")
        // The reply is sent through the API as the user; the admin then opens the conversation and
        // should see it beside the original message.
        action(user, "ReplyToAdmin", JSONObject().put("text", "Confirmed"))
        click("\u0645\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645")
        waitFor("المستخدم: Confirmed")
        assertTrue(shows("الإدارة: Please confirm your phone"))
    }

    @Test
    fun unknownHgoIdShowsTheServerError() {
        backend()
        signInAsAdmin()
        findUser("HGO-999999")
        waitFor("لا يوجد مستخدم بهذا الرقم")
    }

    @Test
    fun adminUnbindsACourierDeviceSoAnotherDeviceCanSignIn() {
        backend()
        val courier = courier("rami@example.com", "0944444444")
        // Logs the courier in with a given device hash; runCatching turns a refused login into a
        // failed Result instead of a thrown exception.
        val login = { device: String -> runCatching { api("/auth/login", JSONObject().put("email", "rami@example.com").put("password", ScreenDriver.PASSWORD).put("deviceHash", device)) } }
        login("phone-a").getOrThrow()
        // A second device is refused while the first is bound, and the unbind below must change
        // that.
        assertTrue(login("phone-b").isFailure)
        signInAsAdmin()
        findUser(api("/me", token = courier).getString("hgoId"))
        click("\u0641\u0643 \u0627\u0631\u062a\u0628\u0627\u0637 \u0627\u0644\u062c\u0647\u0627\u0632")
        // The first click opens a confirmation, and this exact-label click confirms it.
        click("فك الارتباط", exact = true)
        waitFor("تم فك ارتباط جهاز المندوب بنجاح")
        assertTrue(login("phone-b").isSuccess)
    }

    @Test
    fun userReadsTheAdminMessageAndReplies() {
        backend()
        val user = register("sara@example.com", "0911111111")
        action(admin(), "SendAdminMessage", JSONObject().put("recipientId", api("/me", token = user).getString("uid")).put("text", "Welcome to HGO"))
        launch()
        signIn("sara@example.com")
        click("\ud83d\udcac")
        waitFor("الإدارة: Welcome to HGO")
        type("\u0627\u0643\u062a\u0628 \u0631\u062f\u064b\u0627", "Thanks")
        click("إرسال الرد")
        waitFor("تم إرسال الرد")
        // Item 1 of the admin's chat is expected to be the user's reply, with the admin's welcome
        // at index 0.
        assertEquals("Thanks", action(admin(), "AdminChat", JSONObject().put("userId", api("/me", token = user).getString("uid"))).getJSONArray("items").getJSONObject(1).getString("text"))
    }

    @Test
    fun notificationsAreListedAndMarkedRead() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        // A courier's offer on the customer's published order is what creates the notification
        // behind the bell.
        step(courier, "/offers", publish(customer, "Bread"), JSONObject().put("deliveryFee", 5000).put("estimatedGoods", 0).put("etaMinutes", 20))
        launch()
        signIn("sara@example.com")
        click("\ud83d\udd14")
        waitFor("عرض جديد")
        click("\u062a\u0639\u0644\u064a\u0645 \u0627\u0644\u0643\u0644")
        // Only the first notification's read flag is checked, and it is read on the server rather
        // than on screen.
        ScreenDriver.waitUntil("marked read") { api("/notifications", token = customer).getJSONArray("notifications").getJSONObject(0).getBoolean("read") }
    }

    @Test
    fun menuShowsAboutAndPrivacyCopiesTheHgoNumberAndLogsOut() {
        backend()
        val hgoId = api("/me", token = register("sara@example.com", "0911111111")).getString("hgoId")
        launch()
        signIn("sara@example.com")
        click("\u2630")
        click("\u0645\u0646 \u0646\u062d\u0646")
        waitFor("\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u062a\u0648\u0635\u064a\u0644 \u0627\u0644\u0645\u062d\u0644\u064a")
        click("\u062d\u0633\u0646\u0627\u064b")
        click("\u2630")
        click("\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629")
        waitFor("\u064a\u062d\u062a\u0631\u0645 HGO")
        click("\u062d\u0633\u0646\u0627\u064b")
        click("\u2630")
        click("\ud83d\udccb")
        // The copy action must put exactly the user's number into the clipboard as the clip's
        // first item.
        assertEquals(hgoId, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        click("\u2630")
        click("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c")
        waitFor("\u0647\u0644 \u062a\u0631\u064a\u062f")
        // Logging out asks for confirmation, so the same label is clicked twice: once in the menu
        // and once in the dialog.
        click("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c")
        waitFor("تسجيل الدخول")
        assertNull(CloudflareRuntime.sessions.state.value)
    }

    @Test
    fun failedRefreshShowsItsErrorAndAdminSectionIsForAdminsOnly() {
        val server = backend()
        publish(register("sara@example.com", "0911111111"), "Bread")
        launch()
        signIn("sara@example.com")
        click("Bread")
        // A customer viewing an order must never see the admin transfers entry.
        assertFalse(shows(transfers))
        server.stop()
        // Going back home fetches the state again, which fails now.
        click("\u0631\u062c\u0648\u0639 \u0625\u0644\u0649 \u0627\u0644\u0637\u0644\u0628\u0627\u062a")
        // The screen is expected to show the refused connection's raw error text.
        waitFor("Connection refused")
    }
}

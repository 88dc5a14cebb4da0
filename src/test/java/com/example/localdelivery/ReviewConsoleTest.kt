/*
 * Drives the review console activity, a plain-view screen, in the review variant through
 * ReviewVariantRunner against a local backend. Views are found by walking the decor view tree:
 * fields by hint, buttons by text, and the first TextView in tree order as the status line. tap
 * fills fields, clicks and polls until that status changes, then returns it. Replies that are JSON
 * are parsed so ids and order versions carry from one call to the next.
 */
package com.example.localdelivery

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.localdelivery.ScreenDriver.api
import com.example.localdelivery.ScreenDriver.courier
import com.example.localdelivery.ScreenDriver.register
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Job 17: the review console in the review variant, against the stand-in. */
@RunWith(ReviewVariantRunner::class)
class ReviewConsoleTest {
    /**
     * Set by open(), which must run before any lookup.
     */
    private lateinit var root: View

    /**
     * Depth-first, each parent before its children.
     */
    private fun views(view: View = root): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    private fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    /**
     * EditText and Button are TextView subclasses too, so this relies on the status line coming
     * first in the tree.
     */
    private val status get() = views().filterIsInstance<TextView>().first().text.toString()

    /** Fills the fields, taps the button and waits until the status line changes. */
    private fun tap(button: String, vararg fields: Pair<String, Any>): String {
        // Values go through toString, so versions and fees can be Ints. Fields not named keep
        // their earlier text, which later taps rely on for the server address, order id and order
        // details.
        fields.forEach { (hint, value) -> field(hint).setText(value.toString()) }
        val before = status
        views().filterIsInstance<Button>().first { it.text == button }.performClick()
        // An answer equal to the previous status never counts as a change, so such a tap times out
        // after the default 8 seconds.
        ScreenDriver.waitUntil("$button answered") { status != before }
        return status
    }

    private fun open(): CloudflareReviewActivity =
        Robolectric.buildActivity(CloudflareReviewActivity::class.java).setup().get().also { root = it.window.decorView }

    @Test
    fun consoleOpensInTheReviewVariant() {
        val activity = open()
        // The package name marks the review variant.
        assertEquals("com.example.localdelivery.cloudflare.review", activity.packageName)
        val texts = ScreenDriver.viewTexts(root)
        println("== CloudflareReviewActivity shows ==\n" + texts.filter { it.isNotBlank() }.joinToString("\n"))
        assertTrue(texts.toString(), "عنوان الخادم" in texts && "معرف الطلب" in texts && "دخول" in texts)
        // The README's start command passes a running stand-in and an account: sign in, list orders.
        val email = System.getProperty("hgo.email") ?: return
        println(tap("دخول", "عنوان الخادم" to System.getProperty("hgo.endpoint"), "البريد الإلكتروني" to email, "كلمة المرور" to System.getProperty("hgo.password").orEmpty()))
        println(tap("الطلبات"))
    }

    @Test
    fun consoleWalksAnOrderThroughItsLife() {
        // Reset code R-1 is mapped to the customer account so the password-setting button can use
        // it.
        val server = ScreenDriver.backend { resetTokens["R-1"] = "sara@example.com" }
        register("sara@example.com", "0911111111")
        courier("rami@example.com", "0944444444")
        open()
        val signIn = { email: String -> assertEquals("تم الدخول", tap("دخول", "عنوان الخادم" to ScreenDriver.endpoint, "البريد الإلكتروني" to email, "كلمة المرور" to ScreenDriver.PASSWORD)) }
        assertEquals("تم التعيين، سجل الدخول", tap("تعيين كلمة المرور", "عنوان الخادم" to ScreenDriver.endpoint, "رمز انتقال كلمة المرور" to "R-1", "كلمة المرور" to ScreenDriver.PASSWORD))
        signIn("sara@example.com")
        val orderId = JSONObject(tap("إنشاء طلب نقل", "وصف الطلب" to "Sofa", "مكان الاستلام" to "Shop", "منطقة التسليم" to "Mezzeh", "تفاصيل العنوان الخاصة" to "Floor 2")).getString("orderId")
        assertTrue(tap("الطلبات").contains("Sofa"))
        signIn("rami@example.com")
        // A new order starts at version 1; each reply returns the next version, which the
        // following tap sends.
        var version = JSONObject(tap("تقديم عرض", "معرف الطلب" to orderId, "إصدار الطلب" to 1, "أجرة التوصيل / المبلغ المدفوع" to 6000)).getInt("version")
        val offerId = JSONObject(tap("عرض العروض")).getJSONArray("offers").getJSONObject(0).getString("id")
        signIn("sara@example.com")
        version = JSONObject(tap("قبول العرض", "إصدار الطلب" to version, "معرف العرض" to offerId)).getInt("version")
        signIn("rami@example.com")
        // Two advances, each sending the version the last one returned.
        repeat(2) { version = JSONObject(tap("تقدم المندوب للمرحلة التالية", "إصدار الطلب" to version)).getInt("version") }
        tap("إرسال", "رسالة للطلب" to "At the door")
        signIn("sara@example.com")
        assertTrue(tap("الإشعارات الداخلية").contains("At the door"))
        tap("تأكيد الاستلام والدفع النقدي", "إصدار الطلب" to version)
        assertEquals("COMPLETED", server.orders.getValue(orderId).status)
        // Only the description is set; pickup and area keep the earlier text.
        val second = JSONObject(tap("إنشاء طلب نقل", "وصف الطلب" to "Desk")).getString("orderId")
        // The second order has had no changes, so it is still at version 1.
        tap("إلغاء الطلب المفتوح", "معرف الطلب" to second, "إصدار الطلب" to 1)
        assertEquals("CANCELLED", server.orders.getValue(second).status)
        assertEquals("تم الخروج", tap("خروج"))
    }

    @Test
    fun consoleRefusesPlainHttpAwayFromLoopbackAndShowsTheSignInMessageOn401() {
        ScreenDriver.backend()
        open()
        // Plain HTTP to a non-loopback host is refused in the console before any request.
        assertEquals("HTTPS required", tap("الطلبات", "عنوان الخادم" to "http://delivery.example"))
        // The loopback endpoint is allowed, and with no sign-in the server answers 401.
        assertEquals("فشل تسجيل الدخول: راجع الحساب وكلمة المرور (401)", tap("الطلبات", "عنوان الخادم" to ScreenDriver.endpoint))
    }

    @Test
    fun failedCallIsResentWithTheSameOperationIdAndAppliedOnce() {
        val server = ScreenDriver.backend()
        register("sara@example.com", "0911111111")
        val activity = open()
        tap("دخول", "عنوان الخادم" to ScreenDriver.endpoint, "البريد الإلكتروني" to "sara@example.com", "كلمة المرور" to ScreenDriver.PASSWORD)
        val port = ScreenDriver.endpoint.substringAfterLast(':').toInt()
        // With the server stopped, this tap fails and leaves a pending operation.
        server.stop()
        tap("إنشاء طلب نقل", "وصف الطلب" to "Sofa", "مكان الاستلام" to "Shop", "منطقة التسليم" to "Mezzeh")
        // Reflection reads pendingOperation, whose second value is the operation id.
        val pending = CloudflareReviewActivity::class.java.getDeclaredField("pendingOperation").apply { isAccessible = true }
        val operationId = (pending.get(activity) as Pair<*, *>).second
        server.start(port)
        // Tapping again with the fields unchanged resends the pending operation.
        tap("إنشاء طلب نقل")
        assertEquals(1, server.orders.size)
        // The backend answered exactly one operation, and its key ends with the first attempt's
        // id.
        assertTrue(server.answered.keys.single().endsWith(":$operationId"))
    }
}

/*
 * Drives the main activity end to end under Robolectric against a fresh local backend for each
 * test, mixing taps on the Compose screen with direct HTTP calls that play the other party. Each
 * test calls backend() first, creates accounts through the API, then launches and signs in, so the
 * screen reads state the API has already written. Moves made outside the app go through step,
 * which reads the order's current version before posting. The screen picks up those moves after
 * going back to the list and reopening the order. Assertions read the server's order list or the
 * backend object's own maps.
 */
package com.example.localdelivery

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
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
import com.example.localdelivery.ScreenDriver.waitUntil
import com.example.localdelivery.data.CloudflareRepository
import com.example.localdelivery.data.CloudflareRuntime
import com.example.localdelivery.data.ReceiptStorageRepository
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.PublishOrder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6–9 and 16: customer orders, courier work, order chat, courier dues, rewards. */
@RunWith(RobolectricTestRunner::class)
class CustomerCourierJobsTest {
    /**
     * Labels shared by several tests; click and type match them as substrings of a node's text, so
     * a label may also be part of a longer text.
     */
    private val newOrder = "\uff0b \u0625\u0646\u0634\u0627\u0621"
    private val accept = "\u0642\u0628\u0648\u0644 \u0648\u062a\u0639\u064a\u064a\u0646"
    private val confirmAgreement = "\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0627\u062a\u0641\u0627\u0642"
    private val backToOrders = "\u0631\u062c\u0648\u0639 \u0625\u0644\u0649 \u0627\u0644\u0637\u0644\u0628\u0627\u062a"
    /**
     * The Robolectric application, used for shadows of system services, the cache directory and
     * the clipboard.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The server's order list for the holder of the token. Tests take index 0 as the order they
     * made.
     */
    private fun orders(token: String) = api("/orders", token = token).getJSONArray("orders")

    /**
     * The offer is 5000 fee plus 2000 estimated goods. The courier then records a 2000 purchase
     * and reports 7000 cash, and the customer's confirm button carries that same 7000 before
     * rating and reordering.
     */
    @Test
    fun customerPublishesAcceptsConfirmsCashRatesAndReorders() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        launch()
        signIn("sara@example.com")
        click(newOrder)
        type("ماذا تريد أن نوصل؟", "Bread")
        type("مكان الاستلام", "Bakery")
        type("منطقة التسليم", "Mezzeh")
        click("نشر الطلب")
        waitFor("تم نشر الطلب")
        // The form does not show the new order's id, so it is read from the server; this customer
        // has just this one order at that point.
        val id = orders(customer).getJSONObject(0).getString("id")
        step(courier, "/offers", id, JSONObject().put("deliveryFee", 5000).put("estimatedGoods", 2000).put("etaMinutes", 20))
        // Opening the order loads the offer posted through the API; waitFor polls until the fee
        // text has rendered.
        click("Bread")
        waitFor("أجرة التوصيل 5000")
        click(accept)
        click(confirmAgreement)
        waitFor("تم قبول العرض وتعيين المندوب")
        // The courier walks the order in this order: advance, record the purchase, advance,
        // confirm delivery, report cash. Each step rereads the version, so none is sent stale.
        step(courier, "/orders/advance", id)
        step(courier, "/mobile/action", id, JSONObject().put("action", "RecordPurchase").put("goodsCost", 2000).put("proofText", "receipt 7"))
        step(courier, "/orders/advance", id)
        step(courier, "/mobile/action", id, JSONObject().put("action", "ConfirmDelivery"))
        step(courier, "/mobile/action", id, JSONObject().put("action", "ReportCash").put("cashPaidSyp", 7000))
        // Going back and reopening the order gives the screen the cash-reported state the API
        // calls just wrote.
        click(backToOrders)
        click("Bread")
        click("تأكيد الاستلام ودفع 7000")
        waitFor("اكتمل الطلب")
        click("★5")
        waitFor("تقييمك: ★5")
        // Reorder opens the form filled with the old description; the wait matches because a
        // node's text joins its label and its field text with a space.
        click("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0637\u0644\u0628")
        waitFor("ماذا تريد أن نوصل؟ Bread")
        // The rating tapped on screen is the one the server stored.
        assertEquals(5, orders(customer).getJSONObject(0).getInt("rating"))
    }

    /**
     * The order is published through the API, so the test starts at its detail screen. publish
     * sets the pickup label to Bakery, which is what the map intent carries.
     */
    @Test
    fun customerOpensMapsAndCancelsWithAReason() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val id = publish(customer, "Shoes")
        launch()
        signIn("sara@example.com")
        click("Shoes")
        click("\u0641\u062a\u062d \u0646\u0642\u0637\u0629 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645")
        // Robolectric records started activities instead of running them; nextStartedActivity
        // returns the latest one.
        val map = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // A geo URI at 0,0 whose query is the pickup label.
        assertEquals("geo:0,0?q=Bakery", map.dataString)
        click("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628 \u0628\u0633\u0628\u0628")
        type("\u0633\u0628\u0628 \u0627\u0644\u0625\u0644\u063a\u0627\u0621", "Changed my mind")
        click("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0625\u0644\u063a\u0627\u0621")
        waitFor("سبب الإلغاء: Changed my mind")
        // The cancelled order keeps its id and stays in the list, so cancelling changes the status
        // rather than removing the order.
        assertEquals("CANCELLED", orders(customer).getJSONObject(0).getString("status"))
        assertEquals(id, orders(customer).getJSONObject(0).getString("id"))
    }

    /**
     * The courier offers and works the order on screen, while the customer accepts through the
     * API.
     */
    @Test
    fun courierOffersWorksTheOrderWithAReceiptPhotoAndSendsLocation() {
        val server = backend()
        val customer = register("sara@example.com", "0911111111")
        courier("rami@example.com", "0944444444")
        val id = publish(customer, "Medicine")
        // Permission and a GPS fix of 33.5, 36.3 are set before launch, so a location is there to
        // send when the courier reaches pickup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5; longitude = 36.3 })
        // The activity is kept so its shadow can hand back the camera's result.
        val activity = launch().get()
        signIn("rami@example.com")
        click("Medicine")
        type("أجرة التوصيل ل.س", "4000")
        click("إرسال العرض")
        waitFor("تم إرسال العرض")
        // The courier's offer is the only one, so it is at index 0.
        val offer = api("/orders/$id/offers", token = customer).getJSONArray("offers").getJSONObject(0).getString("id")
        step(customer, "/offers/accept", id, JSONObject().put("offerId", offer))
        click(backToOrders)
        click("Medicine")
        click("وصلت إلى نقطة الاستلام")
        waitFor("تم تحديث حالة الطلب")
        // The location upload runs off the main thread and leaves nothing on screen, so the test
        // polls the backend's stored order for courierLatitude in its extra map.
        waitUntil("location sent") { server.orders.getValue(id).extra.has("courierLatitude") }
        // The camera writes its photo where the app asked; here the test plays the camera.
        click("\ud83d\udcf7")
        // The camera tap starts an activity for result; Robolectric holds that request so the test
        // can answer it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Writes a 40x30 JPEG to receipts/receipt-<id>.jpg under cacheDir, the path this flow
        // expects the app to read after the result.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", File(app.cacheDir, "receipts/receipt-$id.jpg"))
        // RESULT_OK comes with an empty Intent, so the photo reaches the app through the file, not
        // through the result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitFor("تم تسجيل الشراء")
        // The uploaded receipt is stored under orderReceipts/<orderId>/.
        assertTrue(orders(customer).getJSONObject(0).getString("receiptPath").startsWith("orderReceipts/$id/"))
        // Opens the receipt preview; the same label is waited for and then clicked to close it.
        click("\ud83d\udd0d")
        waitFor("\u0625\u063a\u0644\u0627\u0642")
        click("\u0625\u063a\u0644\u0627\u0642")
        click("انطلقت نحو العميل")
        click("تأكيد التسليم")
        click("تسجيل المبلغ المستلم")
        waitFor("تم تسجيل المبلغ")
        // The status is CASH_REPORTED, not completed, because the customer has not confirmed the
        // cash.
        assertEquals("CASH_REPORTED", orders(customer).getJSONObject(0).getString("status"))
    }

    @Test
    fun orderChatGoesBothWays() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        val id = publish(customer, "Flowers")
        // The offer and its acceptance happen before launch, so the order opens already assigned.
        val offer = step(courier, "/offers", id, JSONObject().put("deliveryFee", 3000).put("estimatedGoods", 0).put("etaMinutes", 15)).getString("id")
        step(customer, "/offers/accept", id, JSONObject().put("offerId", offer))
        launch()
        signIn("sara@example.com")
        click("Flowers")
        type("رسالة", "Ring the bell")
        click("إرسال الرسالة")
        waitFor("أنت: Ring the bell")
        // The courier's reply goes straight through the API, and the customer's screen only shows
        // it after reopening the order.
        api("/chats/send", JSONObject().put("orderId", id).put("message", "On my way"), courier)
        click(backToOrders)
        click("Flowers")
        waitFor("الطرف الآخر: On my way")
    }

    @Test
    fun courierPaysDuesThroughShamCash() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        // completedOrder walks the order through to the customer's cash confirmation, so the admin
        // can approve the commission.
        val id = completedOrder(customer, courier)
        // With a verified fee of 5000, the courier's dues show as 500, a tenth of the fee.
        action(admin(), "ApproveCommission", JSONObject().put("orderId", id).put("verifiedDeliveryFee", 5000))
        launch()
        signIn("rami@example.com")
        waitFor("المستحق عليك: 500 SYP")
        click("الدفع عبر Sham Cash")
        waitFor("0999000000")
        click("\u0646\u0633\u062e \u062d\u0633\u0627\u0628 Sham Cash")
        // primaryClip!! fails the test if the copy button put nothing on the clipboard.
        assertEquals("0999000000", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        type("\u0631\u0642\u0645 \u0627\u0644\u062d\u0648\u0627\u0644\u0629", "SC-5521")
        click("\u0625\u0631\u0633\u0627\u0644 \u0631\u0642\u0645 \u0627\u0644\u062d\u0648\u0627\u0644\u0629")
        waitFor("تم إرسال رقم الحوالة للمراجعة")
        // The admin's transfer list holds the reference the courier typed, as its first item.
        assertEquals("SC-5521", action(admin(), "AdminTransfers").getJSONArray("items").getJSONObject(0).getString("transferReference"))
    }

    @Test
    fun rewardsCardShowsAFreeDeliveryAfterFiveOrders() {
        // A rewardsUntil of Long.MAX_VALUE keeps the rewards period open for the whole test.
        backend { rewardsUntil = Long.MAX_VALUE }
        val customer = register("sara@example.com", "0911111111")
        val courier = courier("rami@example.com", "0944444444")
        // Five orders completed through the API, described Order 0 to Order 4.
        repeat(5) { completedOrder(customer, courier, "Order $it") }
        launch()
        signIn("sara@example.com")
        waitFor("لديك 1 مكافأة متاحة")
        // After the fifth order becomes one available reward, the progress counter starts again at
        // 0 of 5.
        assertTrue(shows("التقدم نحو المكافأة: 0 / 5"))
    }

    @Test
    fun staleOrderVersionShowsTheServerError() {
        backend()
        val customer = register("sara@example.com", "0911111111")
        val first = courier("rami@example.com", "0944444444")
        val second = courier("omar@example.com", "0955555555")
        val id = publish(customer, "Bread")
        // The first offer, at 5000, is what the screen loads.
        step(first, "/offers", id, JSONObject().put("deliveryFee", 5000).put("estimatedGoods", 0).put("etaMinutes", 20))
        launch()
        signIn("sara@example.com")
        click("Bread")
        waitFor("أجرة التوصيل 5000")
        // Another offer arrives after the screen loaded: the order's version moves on.
        step(second, "/offers", id, JSONObject().put("deliveryFee", 6000).put("estimatedGoods", 0).put("etaMinutes", 20))
        // Accepting sends the version the screen loaded, which the second offer has already moved
        // on, so the server refuses it.
        click(accept)
        click(confirmAgreement)
        waitFor("تغيّر الطلب؛ حدّث الصفحة وأعد المحاولة")
        // The order stays OPEN, so the refused accept changed nothing.
        assertEquals("OPEN", orders(customer).getJSONObject(0).getString("status"))
    }

    @Test
    fun retriedOperationKeepsItsIdAndIsAppliedOnce() {
        val server = backend()
        val customer = register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        // Waiting for the home screen means sign-in finished, so the runtime client holds the uid
        // used below.
        waitFor("HGO HGO-")
        val repository = CloudflareRepository(app)
        val port = ScreenDriver.endpoint.substringAfterLast(':').toInt()
        val first = PublishOrder("PURCHASE", 0, "Bread", "Bakery", "Mezzeh", "")
        // With the server stopped, the first attempt fails, and runCatching keeps the failure from
        // ending the test.
        server.stop()
        runCatching { runBlocking { repository.execute(Actor(CloudflareRuntime.client.uid), first) } }
        server.start(port)
        // The retry carries a different operationId, yet the assertions below need it to land on
        // the first attempt's order. So the repository resends the id it tried first.
        val outcome = runBlocking { repository.execute(Actor(CloudflareRuntime.client.uid), first.copy(operationId = "another-id")) }
        // The first attempt's id was sent: sending it again is answered with the same order.
        val again = api("/orders", JSONObject().put("kind", "PURCHASE").put("budget", 0).put("description", "Bread").put("pickupLabel", "Bakery")
            .put("destinationArea", "Mezzeh").put("destinationDetail", "").put("operationId", first.operationId), customer)
        assertEquals(outcome.id, again.getString("orderId"))
        // Only one order exists, so the retry and the direct resend were applied once.
        assertEquals(1, orders(customer).length())
    }

    @Test
    fun draftSurvivesARestart() {
        backend()
        register("sara@example.com", "0911111111")
        launch()
        signIn("sara@example.com")
        click(newOrder)
        type("ماذا تريد أن نوصل؟", "Spices")
        // Saves the draft on the device without publishing.
        click("\u062d\u0641\u0638 \u0627\u0644\u0645\u0633\u0648\u062f\u0629")
        waitFor("تم حفظ المسودة على الجهاز")
        // restart closes the activities and clears the runtime fields, then launches again; no
        // sign-in follows, so the stored session and draft carry over.
        ScreenDriver.restart()
        click(newOrder)
        waitFor("ماذا تريد أن نوصل؟ Spices")
    }

    /**
     * No backend is started here, so the refusal comes from checking the path's form before any
     * request. A ".." segment under the receipt prefix is refused.
     */
    @Test
    fun receiptPathOfTheWrongFormIsRefused() {
        var failure: Throwable? = null
        ReceiptStorageRepository().downloadReceiptBytes("orderReceipts/../secrets.jpg") { failure = it.exceptionOrNull() }
        // Idling the main looper delivers the callback that sets failure.
        ScreenDriver.idle()
        assertEquals("مسار الفاتورة غير صالح", failure?.message)
    }
}

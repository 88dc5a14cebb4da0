/*
 * Builds a single-screen form for a delivery-order API. Each button reads the text fields and
 * hands either a GET path or a JSON body to one background worker, which sends it with
 * HttpURLConnection and shows the reply or an error message in the status view. Login stores a
 * bearer token that later requests attach, and logout and onDestroy clear it. State-changing order
 * calls go through mutate, which tags the body with an operation id that stays the same for
 * repeated identical requests until one succeeds.
 */
package com.example.localdelivery

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.localdelivery.domain.CloudflareEndpoint
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import org.json.JSONObject

class CloudflareReviewActivity : Activity() {
    /**
     * With one worker thread, at most one connection is open at a time, and requests run in the
     * order the buttons were pressed.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var panel: LinearLayout; private lateinit var status: TextView
    /**
     * Only the login callback sets this, on the UI thread, and the worker reads it to build the
     * Authorization header. While it is null, requests are sent without that header.
     */
    private var token: String? = null
    /**
     * Holds the last mutating request as path plus body text, paired with the operation id
     * generated for it. It is cleared when that request gets a 2xx reply.
     */
    private var pendingOperation: Pair<String, String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate throws IllegalStateException unless the app runs under exactly this package
        // name.
        check(packageName == "com.example.localdelivery.cloudflare.review")
        panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(panel) })
        status = TextView(this).also(panel::addView)
        status.text = "HGO — نسخة Cloudflare منفصلة، إشعارات الهاتف غير مفعلة"
        // Each field is added to the panel as soon as it is created, so the on-screen order
        // follows the order of these calls.
        fun field(label: String, secret: Boolean = false) = EditText(this).apply {
            hint = label; if (secret) inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD; panel.addView(this)
        }
        // Only the status text depends on this check; the endpoint field is prefilled the same way
        // on every device.
        val emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator", true) ||
            Build.MODEL.contains("sdk_gphone", true)
        val endpoint = field("عنوان الخادم")
        endpoint.setText("https://staging.delivery-app.example")
        if (!emulator) {
            status.text = "HGO — خادم الاختبار على Cloudflare"
        }
        val email = field("البريد الإلكتروني"); val password = field("كلمة المرور", true)
        // The action runs on the UI thread when clicked. It only reads fields and queues work, and
        // never blocks on the network.
        fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() }; panel.addView(this) }
        button("دخول") {
            // The password field is cleared only after a successful login. On failure the field
            // keeps its text and the error shows in the status view.
            post(endpoint.text.toString(), "/auth/login", JSONObject().put("email", email.text.toString()).put("password", password.text.toString())) {
                token = it.getString("token"); password.text.clear(); status.text = "تم الدخول"
            }
        }
        val resetToken = field("رمز انتقال كلمة المرور", true)
        button("تعيين كلمة المرور") {
            // The reset sends the same password field that login uses as the new password.
            post(endpoint.text.toString(), "/auth/reset", JSONObject().put("token", resetToken.text.toString()).put("password", password.text.toString())) {
                password.text.clear(); resetToken.text.clear(); status.text = "تم التعيين، سجل الدخول"
            }
        }
        button("الطلبات") { get(endpoint.text.toString(), "/orders") }
        val description = field("وصف الطلب"); val pickup = field("مكان الاستلام")
        val destinationArea = field("منطقة التسليم")
        val destinationDetail = field("تفاصيل العنوان الخاصة")
        button("إنشاء طلب نقل") {
            mutate(endpoint.text.toString(), "/orders", JSONObject().put("kind", "TRANSPORT").put("budget", 0).put("description", description.text.toString()).put("pickupLabel", pickup.text.toString()).put("destinationArea", destinationArea.text.toString()).put("destinationDetail", destinationDetail.text.toString()))
        }
        // Version text that is not a number becomes 0 in orderBody, and fee text that is not a
        // number becomes 0 below.
        val orderId = field("معرف الطلب"); val orderVersion = field("إصدار الطلب").apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val deliveryFee = field("أجرة التوصيل / المبلغ المدفوع").apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val offerId = field("معرف العرض")
        button("تقديم عرض") {
            mutate(
                endpoint.text.toString(), "/offers",
                orderBody(orderId, orderVersion)
                    .put("deliveryFee", deliveryFee.text.toString().toLongOrNull() ?: 0L)
                    .put("estimatedGoods", 0).put("etaMinutes", 30)
            )
        }
        // The order id is URL-encoded here because it becomes part of the path.
        button("عرض العروض") { get(endpoint.text.toString(), "/orders/${URLEncoder.encode(orderId.text.toString(), "UTF-8")}/offers") }
        button("قبول العرض") {
            mutate(
                endpoint.text.toString(), "/offers/accept",
                orderBody(orderId, orderVersion).put("offerId", offerId.text.toString())
            )
        }
        button("تقدم المندوب للمرحلة التالية") {
            mutate(endpoint.text.toString(), "/orders/advance", orderBody(orderId, orderVersion))
        }
        button("تأكيد الاستلام والدفع النقدي") {
            // The fee field doubles as the cash amount here. It is parsed to Long, with 0 for
            // empty or non-numeric input.
            mutate(
                endpoint.text.toString(), "/orders/complete",
                orderBody(orderId, orderVersion).put("received", true)
                    .put("cashPaidSyp", deliveryFee.text.toString().toLongOrNull() ?: 0L)
            )
        }
        button("إلغاء الطلب المفتوح") {
            mutate(endpoint.text.toString(), "/orders/cancel", orderBody(orderId, orderVersion))
        }
        val chatMessage = field("رسالة للطلب")
        button("إرسال") {
            mutate(
                endpoint.text.toString(), "/chats/send",
                JSONObject().put("orderId", orderId.text.toString()).put("message", chatMessage.text.toString())
            )
        }
        button("الإشعارات الداخلية") { get(endpoint.text.toString(), "/notifications") }
        button("خروج") { post(endpoint.text.toString(), "/auth/logout", JSONObject()) { token = null; status.text = "تم الخروج" } }
    }
    /**
     * Example: id "A1" and version "3" give {"orderId":"A1","orderVersion":3}, while version "x"
     * gives 0.
     */
    private fun orderBody(orderId: EditText, orderVersion: EditText) =
        JSONObject().put("orderId", orderId.text.toString()).put("orderVersion", orderVersion.text.toString().toIntOrNull() ?: 0)
    private fun mutate(endpoint: String, path: String, body: JSONObject) {
        // The key is built before operationId is added, so the id is not part of the comparison.
        // Two clicks with the same path and fields produce equal strings and reuse the id, while
        // changing any field produces a new one.
        val operation = path + body
        // A retry of the identical request keeps its operation id until it succeeds
        if (pendingOperation?.first != operation) pendingOperation = operation to UUID.randomUUID().toString()
        body.put("operationId", pendingOperation!!.second)
        // A failure never calls this callback, so the id stays pending for the next identical
        // retry.
        post(endpoint, path, body) { pendingOperation = null; status.text = it.toString(2) }
    }
    /**
     * GET replies replace the status text with the JSON indented by two spaces.
     */
    private fun get(endpoint: String, path: String) = request(endpoint, path, null) { status.text = it.toString(2) }
    private fun post(endpoint: String, path: String, body: JSONObject, done: (JSONObject) -> Unit) = request(endpoint, path, body, done)
    private fun request(endpoint: String, path: String, body: JSONObject?, done: (JSONObject) -> Unit) {
        executor.execute {
            try {
                val normalizedEndpoint = CloudflareEndpoint.normalize(endpoint)
                // The path goes after a fixed /v1 segment, so "/orders" becomes
                // <endpoint>/v1/orders.
                val url = URL("$normalizedEndpoint/v1$path")
                // A URL carrying user info, a query or a fragment is rejected before any
                // connection opens. The message reaches the status view through the catch below.
                require(url.userInfo == null && url.query == null && url.ref == null) { "Invalid review endpoint" }
                require(url.protocol == "https" || (url.protocol == "http" && url.host in listOf("127.0.0.1", "localhost", "10.0.2.2"))) { "HTTPS required" }
                val connection = url.openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and
                    // is reported by its code.
                    connection.connectTimeout = 15000; connection.readTimeout = 15000; connection.instanceFollowRedirects = false
                    connection.requestMethod = if (body == null) "GET" else "POST"; connection.setRequestProperty("Content-Type", "application/json")
                    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                    // Only requests with a body enable output and use POST. The body is the JSON
                    // text encoded as UTF-8.
                    body?.let { connection.doOutput = true; connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) } }
                    val code = connection.responseCode
                    // If the stream is missing, "{}" is parsed instead. A reply that is not JSON
                    // makes the constructor throw, and the catch shows its message.
                    val result = JSONObject((if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}")
                    // Any non-2xx code throws IllegalStateException with a code-specific text, and
                    // the parsed error body is dropped. Example: 401 gives the login-failure text,
                    // and 502 gives the generic text containing 502.
                    if (code !in 200..299) error(when (code) { 400 -> "طلب غير صالح (400)"; 401 -> "فشل تسجيل الدخول: راجع الحساب وكلمة المرور (401)"; 403 -> "الحساب غير مخوّل أو معطّل (403)"; 404 -> "مسار API غير موجود (404)"; else -> "الخادم أعاد HTTP $code" })
                    // The worker waits for `done`, so a request queued behind login sends the stored token.
                    FutureTask<Unit> { done(result) }.also(::runOnUiThread).get()
                } finally { connection.disconnect() }
            } catch (error: Exception) { runOnUiThread { status.text = error.message ?: "تعذر الاتصال" } }
        }
    }
    /**
     * shutdownNow drops queued requests and tries to interrupt the running one. The token is
     * cleared so it does not outlive the screen.
     */
    override fun onDestroy() { executor.shutdownNow(); token = null; super.onDestroy() }
}

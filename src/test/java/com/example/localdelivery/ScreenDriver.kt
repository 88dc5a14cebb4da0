package com.example.localdelivery

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.example.localdelivery.data.CloudflareRuntime
import com.google.firebase.FirebaseApp
import hgo.standin.StandInBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screens of the activities a test starts, through their semantics. */
object ScreenDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    var current: StandInBackend? = null
        private set
    lateinit var endpoint: String
    const val ADMIN_EMAIL = "admin@hgo.example"
    const val ADMIN_PASSWORD = "admin-password-1"
    const val PASSWORD = "long-password-12"

    /** A fresh stand-in backend on loopback, with the app reset and pointed at it. */
    fun backend(configure: StandInBackend.() -> Unit = {}): StandInBackend {
        current?.stop()
        val started = StandInBackend("$ADMIN_EMAIL:$ADMIN_PASSWORD").apply(configure)
        endpoint = "http://127.0.0.1:${started.start()}"
        reset(endpoint)
        current = started
        return started
    }

    private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** A new process on the same device: the app's runtime starts again, stored data stays. */
    fun restart() {
        stopApp()
        launch()
    }

    /** Closes the activities (so their compositions stop) and forgets the app's runtime. */
    private fun stopApp() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        for (name in listOf("client", "sessions", "context")) {
            CloudflareRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(CloudflareRuntime, null)
        }
    }

    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it; waitUntil("first frame") { texts().isNotEmpty() } }

    /** Calls the backend as another party would (a second phone, the admin), outside the app. */
    fun api(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL("$endpoint/v1$path").openConnection() as HttpURLConnection
        connection.requestMethod = if (body == null) "GET" else "POST"
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
        val code = connection.responseCode
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        check(code in 200..299) { "HTTP $code: $text" }
        return JSONObject(text)
    }

    fun register(email: String, phone: String, accountType: String = "CUSTOMER"): String = api("/auth/register", JSONObject()
        .put("email", email).put("password", PASSWORD).put("phone", phone).put("accountType", accountType).put("acceptTerms", true)).getString("token")

    fun token(email: String, password: String = PASSWORD): String = api("/auth/login", JSONObject().put("email", email).put("password", password)).getString("token")

    fun action(token: String, action: String, body: JSONObject = JSONObject()): JSONObject = api("/mobile/action", body.put("action", action), token)

    fun admin(): String = token(ADMIN_EMAIL, ADMIN_PASSWORD)

    /** A courier account that applied and was approved by the admin; returns its token. */
    fun courier(email: String, phone: String): String {
        val courier = register(email, phone, "COURIER")
        val id = api("/partner/apply", JSONObject().put("type", "COURIER").put("courierFullName", "Courier $phone").put("termsAccepted", true), courier).getString("id")
        action(admin(), "ReviewApplication", JSONObject().put("id", id).put("status", "APPROVED"))
        return courier
    }

    fun publish(customer: String, description: String): String = api("/orders", JSONObject().put("kind", "PURCHASE").put("budget", 0)
        .put("description", description).put("pickupLabel", "Bakery").put("destinationArea", "Mezzeh").put("destinationDetail", "Building 4"), customer).getString("orderId")

    /** Posts [path] for the order at its current version, as the party holding [token]. */
    fun step(token: String, path: String, orderId: String, body: JSONObject = JSONObject()): JSONObject {
        val version = api("/orders", token = token).getJSONArray("orders").let { orders ->
            (0 until orders.length()).map(orders::getJSONObject).first { it.getString("id") == orderId }.getInt("version")
        }
        return api(path, body.put("orderId", orderId).put("orderVersion", version), token)
    }

    /** An order taken from publishing through to the customer's cash confirmation, all through the API. */
    fun completedOrder(customer: String, courier: String, description: String = "Bread", fee: Long = 5000): String {
        val id = publish(customer, description)
        val offer = step(courier, "/offers", id, JSONObject().put("deliveryFee", fee).put("estimatedGoods", 0).put("etaMinutes", 20)).getString("id")
        step(customer, "/offers/accept", id, JSONObject().put("offerId", offer))
        step(courier, "/orders/advance", id)
        step(courier, "/orders/advance", id)
        step(courier, "/mobile/action", id, JSONObject().put("action", "ConfirmDelivery"))
        step(courier, "/mobile/action", id, JSONObject().put("action", "ReportCash").put("cashPaidSyp", fee))
        step(customer, "/mobile/action", id, JSONObject().put("action", "ConfirmCash").put("received", true).put("cashPaidSyp", fee))
        return id
    }

    /** Signs in through the login screen. */
    fun signIn(email: String, password: String = PASSWORD) {
        type("البريد الإلكتروني أو رقم الهاتف", email)
        type("كلمة المرور", password)
        click("دخول", exact = true)
    }

    /** Fresh app state for each test: no runtime from an earlier test, this device id, Firebase cleared. */
    fun reset(endpoint: String, deviceId: String = "device-a") {
        stopApp()
        reviveComposeDispatcher()
        FirebaseApp.clearInstancesForTest()
        System.setProperty("hgo.endpoint", endpoint)
        setDevice(deviceId)
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { root -> synchronized(roots) { roots += root } }
    }

    /**
     * Compose's main dispatcher is one per JVM. When an earlier test ended with its callback still
     * queued, Robolectric dropped the queue and the dispatcher waits for it forever: clear its flags
     * and give it this test's Choreographer.
     */
    private fun reviveComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        AndroidUiDispatcher::class.java.getDeclaredField("choreographer").apply { isAccessible = true }.set(dispatcher, Choreographer.getInstance())
        dispatcher.dispatch(EmptyCoroutineContext, Runnable { })
    }

    fun setDevice(deviceId: String) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    }

    fun idle(millis: Long = 100) {
        repeat((millis / 20).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        synchronized(roots) { roots.toList() }.filter { (it as View).isAttachedToWindow }.forEach { root ->
            root.measureAndLayoutForTest()
            walk(root.semanticsOwner.rootSemanticsNode)
        }
        return all
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text on screen, Compose and plain views, in tree order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun viewTexts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString(), view.hint?.toString().orEmpty())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Polls (idling the main looper) until the text shows; HTTP work runs on other threads. */
    fun waitFor(text: String, timeoutMillis: Long = 8_000) = waitUntil("\"$text\" showing", timeoutMillis) { shows(text) }

    /** Polls, idling the main looper; a Compose dispatcher left waiting by another test is revived meanwhile. */
    fun waitUntil(what: String, timeoutMillis: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what never happened; screen: ${texts()}" }
            idle(40); Thread.sleep(15)
            reviveComposeDispatcher()
        }
    }

    private fun find(text: String, exact: Boolean, test: (SemanticsNode) -> Boolean): SemanticsNode {
        val found = nodes().filter { test(it) && if (exact) it.text() == text else text in it.text() }
        return found.lastOrNull() ?: error("no node for \"$text\"; screen: ${texts()}")
    }

    /** Clicks the node once it is enabled (a state change reaches the screen on a later frame). */
    fun click(text: String, exact: Boolean = false) {
        waitUntil("\"$text\" shown and enabled", 5_000) { runCatching { enabled(text, exact) }.getOrDefault(false) }
        find(text, exact) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun enabled(text: String, exact: Boolean = false): Boolean =
        find(text, exact) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field whose label holds [label] and waits until the field shows it (masked or not). */
    fun type(label: String, value: String) {
        val field = { find(label, false) { it.config.getOrNull(SemanticsActions.SetText) != null } }
        waitUntil("field \"$label\" shown", 5_000) { runCatching(field).isSuccess }
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        waitUntil("\"$label\" holding \"$value\"", 5_000) {
            val shown = field().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            shown == value || (shown.length == value.length && shown.all { it == '\u2022' })
        }
    }

    /** Ticks the checkbox at [index] among the checkboxes on screen, in tree order. */
    fun tick(index: Int) {
        val box = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[index]
        if (box.config[SemanticsProperties.ToggleableState] != ToggleableState.On) box.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}

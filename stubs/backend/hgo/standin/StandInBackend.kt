// Stand-in for the HGO backend (the /v1 HTTP API the app and its review console call), which can't
// be had here. A small in-memory server on the JDK's com.sun.net.httpserver, plain HTTP on
// 127.0.0.1: accounts, sessions, orders, offers, chats, receipts, applications, commissions, Sham
// Cash transfers and admin messages, all computed from what was stored. Start: see the README.
package hgo.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, message: String) : Exception(message)

class StandInBackend(
    /** Admin account as "email:password". */
    admin: String = "admin@hgo.example:admin-password-1",
    val shamCashAccount: String = "0999000000",
    /** Account transfer codes: code to the email or phone of the account it moves. */
    val transferCodes: MutableMap<String, String> = mutableMapOf(),
    /** Password reset tokens: token to the account's email. */
    val resetTokens: MutableMap<String, String> = mutableMapOf(),
    var tokenMillis: Long = 3_600_000,
    var refreshMillis: Long = 30L * 24 * 3_600_000,
    /** End of the rewards offer, epoch milliseconds (end of 20 November 2026, Damascus time). */
    var rewardsUntil: Long = 1_795_208_400_000,
    val commissionPercent: Long = 10,
) {
    class User(val uid: String, var email: String, var phone: String, var passwordHash: String, var role: String, val hgoId: String) {
        var enabled = true; var requestedAccountType = ""; var deviceHash = ""; var pushToken = ""
        var courierCredit = 0L; var completedOrders = 0; var rewardsUsed = 0
    }
    class Session(val uid: String, val token: String, val expiresAt: Long, val refreshToken: String, val refreshExpiresAt: Long)
    class Order(val id: String, val customerId: String, val body: JSONObject) {
        var version = 1; var courierId = ""; var status = "OPEN"; val createdAt = System.currentTimeMillis()
        val extra = JSONObject()
    }
    class Commission(val orderId: String, val courierId: String, var deliveryFee: Long, var amount: Long, var status: String)
    class PaymentRequest(val requestId: String, val orderId: String, val courierId: String, val amount: Long) {
        var status = "PENDING_TRANSFER"; var transferReference = ""; var payerNote = ""; var submittedAt = 0L
    }

    val users = mutableListOf<User>()
    private val sessions = mutableListOf<Session>()
    val orders = linkedMapOf<String, Order>()
    private val offers = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    private val chats = mutableListOf<JSONObject>()
    private val receipts = mutableMapOf<String, ByteArray>()
    val applications = mutableListOf<JSONObject>()
    private val commissions = linkedMapOf<String, Commission>()
    private val requests = linkedMapOf<String, PaymentRequest>()
    private val adminMessages = mutableListOf<JSONObject>()
    val answered = mutableMapOf<String, JSONObject>()
    private var server: HttpServer? = null

    init {
        val (email, password) = admin.split(':', limit = 2)
        users += User(newId(), email, "", hash(password), "ADMIN", nextHgoId())
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)
    private fun nextHgoId() = "HGO-${100001 + users.size}"
    private fun hash(password: String) = MessageDigest.getInstance("SHA-256").digest("hgo:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/v1/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() { server?.stop(0) }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        val reply: ByteArray = try {
            val raw = exchange.requestBody.readBytes()
            val path = exchange.requestURI.rawPath.removePrefix("/v1")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val result = synchronized(this) { route(exchange.requestMethod, path, query, raw, bearer) }
            if (result is ByteArray) { type = "image/jpeg"; result } else (result as JSONObject).toString().toByteArray()
        } catch (error: ApiError) {
            status = error.status; JSONObject().put("error", error.message).toString().toByteArray()
        } catch (error: Exception) {
            status = 400; JSONObject().put("error", error.message ?: "طلب غير صالح").toString().toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, raw: ByteArray, bearer: String?): Any {
        val body = if (method == "POST") JSONObject(raw.decodeToString().ifBlank { "{}" }) else JSONObject()
        when (path) {
            "/auth/login" -> return login(body)
            "/auth/register" -> return register(body)
            "/auth/refresh" -> return refresh(body)
            "/auth/reset" -> return resetPassword(body)
            "/mobile/password/reset" -> return transferAccount(body)
        }
        val user = authenticate(bearer)
        if (path == "/auth/logout") { sessions.removeAll { it.token == bearer }; return JSONObject().put("ok", true) }
        if (path == "/me") return me(user)
        if (!user.enabled) throw ApiError(403, "الحساب غير مفعّل")
        val segments = path.trim('/').split('/')
        return when {
            path == "/mobile/state" -> state(user)
            path == "/orders" && method == "GET" -> JSONObject().put("orders", JSONArray(visibleOrders(user).map(::orderJson)))
            path == "/notifications" -> JSONObject().put("notifications", JSONArray(notifications.filter { it.getString("recipientId") == user.uid }))
            segments.size == 3 && segments[0] == "orders" && segments[2] == "offers" -> JSONObject().put("offers", JSONArray(visibleOffers(user).filter { it.getString("orderId") == segments[1] }))
            segments.size == 3 && segments[0] == "orders" && segments[2] == "messages" -> chatMessages(user, segments[1])
            segments.size == 4 && segments[1] == "orders" && segments[3] == "receipt" ->
                if (method == "PUT") storeReceipt(user, segments[2], raw) else receipt(user, segments[2], query["key"].orEmpty())
            segments.size == 4 && segments[1] == "orders" && segments[3] == "location" -> location(user, segments[2], body)
            path == "/partner/apply" -> apply(user, body)
            path == "/partner/cancel" -> cancelApplication(user)
            path == "/push/register" -> { user.pushToken = body.getString("token"); JSONObject().put("ok", true) }
            else -> once(user, body) { mutate(user, path, body) }
        }
    }

    /** A repeated operationId gets the first answer again instead of a second change. */
    private fun once(user: User, body: JSONObject, work: () -> JSONObject): JSONObject {
        val operationId = body.optString("operationId")
        if (operationId.isBlank()) return work()
        val key = "${user.uid}:$operationId"
        answered[key]?.let { return it }
        return work().also { answered[key] = it }
    }

    private fun mutate(user: User, path: String, body: JSONObject): JSONObject = when (path) {
        "/orders" -> publish(user, body)
        "/offers" -> offer(user, body)
        "/offers/accept" -> accept(user, body)
        "/orders/advance" -> advance(user, body)
        "/orders/cancel" -> cancel(user, body)
        "/orders/complete" -> confirmCash(user, body, setOf("ON_THE_WAY", "DELIVERED", "CASH_REPORTED"))
        "/chats/send" -> sendChat(user, body)
        "/mobile/action" -> action(user, body)
        else -> throw ApiError(404, "مسار غير موجود")
    }

    // ---- accounts and sessions

    private fun session(user: User): JSONObject {
        val now = System.currentTimeMillis()
        val created = Session(user.uid, "at-" + newId() + newId(), now + tokenMillis, "rt-" + newId() + newId(), now + refreshMillis)
        sessions += created
        return JSONObject().put("token", created.token).put("uid", user.uid).put("expiresAt", created.expiresAt)
            .put("refreshToken", created.refreshToken).put("refreshExpiresAt", created.refreshExpiresAt)
    }

    private fun findUser(identifier: String): User? = identifier.trim().let { id -> users.firstOrNull { it.email.equals(id, true) || (it.phone.isNotEmpty() && it.phone == id) } }

    /** A courier's first device binds; another device is refused until an admin unbinds it. */
    private fun checkDevice(user: User, deviceHash: String) {
        if (user.role != "COURIER" || deviceHash.isBlank()) return
        if (user.deviceHash.isBlank()) user.deviceHash = deviceHash
        else if (user.deviceHash != deviceHash) throw ApiError(403, "حساب المندوب مرتبط بجهاز آخر؛ راجع الإدارة")
    }

    private fun login(body: JSONObject): JSONObject {
        val user = findUser(body.optString("email").ifBlank { body.optString("phone") })
        if (user == null || user.passwordHash != hash(body.optString("password"))) throw ApiError(401, "البريد أو كلمة المرور غير صحيحة")
        checkDevice(user, body.optString("deviceHash"))
        return session(user)
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim()
        val phone = body.optString("phone").trim()
        val password = body.optString("password")
        val type = body.optString("accountType")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "البريد الإلكتروني غير صالح")
        if (password.length < 12) throw ApiError(400, "كلمة المرور 12 محرفاً على الأقل")
        if (!Regex("09[0-9]{8}").matches(phone)) throw ApiError(400, "رقم الهاتف غير صالح")
        if (!body.optBoolean("acceptTerms")) throw ApiError(400, "يجب الموافقة على الشروط")
        if (type !in setOf("CUSTOMER", "COURIER")) throw ApiError(400, "نوع الحساب غير صالح")
        if (findUser(email) != null || findUser(phone) != null) throw ApiError(409, "الحساب موجود بالفعل")
        val user = User(newId(), email, phone, hash(password), "CUSTOMER", nextHgoId()).apply { requestedAccountType = type }
        users += user
        return session(user)
    }

    private fun refresh(body: JSONObject): JSONObject {
        val old = sessions.firstOrNull { it.refreshToken == body.optString("refreshToken") && it.refreshExpiresAt > System.currentTimeMillis() }
            ?: throw ApiError(401, "SESSION_EXPIRED")
        val user = users.first { it.uid == old.uid }
        checkDevice(user, body.optString("deviceHash"))
        sessions.remove(old)
        return session(user)
    }

    private fun authenticate(bearer: String?): User {
        val current = sessions.firstOrNull { it.token == bearer } ?: throw ApiError(401, "SESSION_EXPIRED")
        if (current.expiresAt <= System.currentTimeMillis()) throw ApiError(401, "SESSION_EXPIRED")
        return users.first { it.uid == current.uid }
    }

    private fun resetPassword(body: JSONObject): JSONObject {
        val email = resetTokens.remove(body.optString("token")) ?: throw ApiError(401, "رمز التعيين غير صالح")
        val password = body.optString("password")
        if (password.length < 12) { resetTokens[body.optString("token")] = email; throw ApiError(400, "كلمة المرور 12 محرفاً على الأقل") }
        findUser(email)!!.passwordHash = hash(password)
        return JSONObject().put("ok", true)
    }

    /** Moves the account a code was issued for to the given email (or phone) and sets a new password. */
    private fun transferAccount(body: JSONObject): JSONObject {
        val code = body.optString("transferCode")
        val identifier = body.optString("identifier").trim()
        val password = body.optString("newPassword")
        val user = transferCodes[code]?.let(::findUser) ?: throw ApiError(403, "رمز الانتقال غير صالح")
        if (password.length < 12) throw ApiError(400, "كلمة المرور 12 محرفاً على الأقل")
        findUser(identifier)?.let { if (it !== user) throw ApiError(409, "الحساب موجود بالفعل") }
        // A blank identifier keeps the account's email and phone.
        if ('@' in identifier) user.email = identifier else if (identifier.isNotBlank()) user.phone = identifier
        user.passwordHash = hash(password)
        user.deviceHash = ""
        transferCodes.remove(code)
        sessions.removeAll { it.uid == user.uid }
        return JSONObject().put("ok", true)
    }

    private fun me(user: User) = JSONObject().put("uid", user.uid).put("email", user.email).put("phone", user.phone)
        .put("role", user.role).put("enabled", user.enabled).put("hgoId", user.hgoId).put("requestedAccountType", user.requestedAccountType)
        .put("courierSuspendedUntil", 0).put("courierRatingWarningStars", 0).put("courierRatingWarningAt", 0)

    // ---- what a user sees

    private fun visibleOrders(user: User) = orders.values.filter {
        when (user.role) {
            "ADMIN" -> true
            "COURIER" -> it.courierId == user.uid || it.status == "OPEN"
            else -> it.customerId == user.uid
        }
    }

    private fun visibleOffers(user: User): List<JSONObject> = offers.filter { offer ->
        val order = orders[offer.getString("orderId")] ?: return@filter false
        user.role == "ADMIN" || offer.getString("courierId") == user.uid || order.customerId == user.uid
    }

    private fun orderJson(order: Order): JSONObject = JSONObject(order.body.toString()).apply {
        for (key in order.extra.keys()) put(key, order.extra.get(key))
        put("id", order.id).put("version", order.version).put("customerId", order.customerId).put("courierId", order.courierId)
        put("status", order.status).put("createdAt", order.createdAt)
        commissions[order.id]?.let { put("commissionStatus", it.status) }
    }

    private fun state(user: User) = JSONObject()
        .put("orders", JSONArray(visibleOrders(user).map(::orderJson)))
        .put("offers", JSONArray(visibleOffers(user)))
        .put("notifications", JSONArray(notifications.filter { it.getString("recipientId") == user.uid }))
        .put("partnerApplications", JSONArray(applications.filter { user.role == "ADMIN" || it.getString("applicantId") == user.uid }))

    private fun notify(recipientId: String, orderId: String, type: String, title: String, text: String) {
        if (recipientId.isBlank()) return
        notifications += JSONObject().put("id", newId()).put("recipientId", recipientId).put("orderId", orderId).put("type", type)
            .put("title", title).put("body", text).put("read", false).put("createdAt", System.currentTimeMillis())
    }

    // ---- orders

    private fun order(user: User, body: JSONObject, role: String, statuses: Set<String>): Order {
        val order = orders[body.optString("orderId")] ?: throw ApiError(404, "الطلب غير موجود")
        val mine = when (role) { "CUSTOMER" -> order.customerId == user.uid; "COURIER" -> user.role == "COURIER" && (order.courierId == user.uid || order.status == "OPEN"); else -> false }
        if (!mine) throw ApiError(403, "لا تملك صلاحية على هذا الطلب")
        if (body.optInt("orderVersion", -1) != order.version) throw ApiError(409, "تغيّر الطلب؛ حدّث الصفحة وأعد المحاولة")
        if (order.status !in statuses) throw ApiError(409, "لا يمكن تنفيذ العملية في حالة الطلب الحالية")
        return order
    }

    private fun changed(order: Order, message: String): JSONObject {
        order.version++
        return JSONObject().put("orderId", order.id).put("version", order.version).put("message", message)
    }

    private fun publish(user: User, body: JSONObject): JSONObject {
        if (user.role != "CUSTOMER") throw ApiError(403, "إنشاء الطلبات للعملاء فقط")
        val description = body.optString("description").trim()
        if (description.isBlank() || body.optString("pickupLabel").isBlank() || body.optString("destinationArea").isBlank()) throw ApiError(400, "أكمل وصف الطلب ومكان الاستلام والتسليم")
        val fields = JSONObject()
        for (key in listOf("kind", "description", "pickupLabel", "destinationArea", "destinationDetail")) fields.put(key, body.optString(key).trim())
        fields.put("budget", body.optLong("budget"))
        val order = Order(newId(), user.uid, fields)
        orders[order.id] = order
        users.filter { it.role == "COURIER" }.forEach { notify(it.uid, order.id, "NEW_ORDER", "طلب جديد", description) }
        return JSONObject().put("orderId", order.id).put("version", order.version).put("message", "تم نشر الطلب")
    }

    private fun offer(user: User, body: JSONObject): JSONObject {
        val order = order(user, body, "COURIER", setOf("OPEN"))
        val fee = body.optLong("deliveryFee")
        if (fee <= 0) throw ApiError(400, "أدخل أجرة التوصيل")
        offers.removeAll { it.getString("orderId") == order.id && it.getString("courierId") == user.uid }
        val offer = JSONObject().put("id", newId()).put("orderId", order.id).put("courierId", user.uid).put("deliveryFee", fee)
            .put("estimatedGoods", body.optLong("estimatedGoods")).put("etaMinutes", body.optInt("etaMinutes")).put("status", "PENDING")
            .put("rewardsVersion", body.optInt("rewardsVersion"))
        offers += offer
        notify(order.customerId, order.id, "NEW_OFFER", "عرض جديد", "أجرة التوصيل $fee ل.س")
        return changed(order, "تم إرسال العرض").put("id", offer.getString("id"))
    }

    private fun rewardsAvailable(user: User) = user.completedOrders / 5 - user.rewardsUsed

    private fun accept(user: User, body: JSONObject): JSONObject {
        val order = order(user, body, "CUSTOMER", setOf("OPEN"))
        val offer = offers.firstOrNull { it.getString("id") == body.optString("offerId") && it.getString("orderId") == order.id }
            ?: throw ApiError(404, "العرض غير موجود")
        offers.filter { it.getString("orderId") == order.id }.forEach { it.put("status", if (it === offer) "ACCEPTED" else "REJECTED") }
        order.courierId = offer.getString("courierId")
        order.status = "ASSIGNED"
        order.extra.put("deliveryFee", offer.getLong("deliveryFee"))
        // A free delivery from the rewards offer: HGO pays the courier's fee as credit.
        if (System.currentTimeMillis() < rewardsUntil && rewardsAvailable(user) > 0 && offer.optInt("rewardsVersion") >= 1) {
            user.rewardsUsed++
            users.first { it.uid == order.courierId }.courierCredit += offer.getLong("deliveryFee")
            order.extra.put("freeDelivery", true)
        }
        notify(order.courierId, order.id, "OFFER_ACCEPTED", "تم قبول عرضك", order.body.optString("description"))
        return changed(order, "تم قبول العرض وتعيين المندوب")
    }

    private val steps = mapOf("ASSIGNED" to "PICKED_UP", "PICKED_UP" to "ON_THE_WAY")

    private fun advance(user: User, body: JSONObject): JSONObject {
        val order = order(user, body, "COURIER", steps.keys)
        if (order.courierId != user.uid) throw ApiError(403, "لا تملك صلاحية على هذا الطلب")
        order.status = steps.getValue(order.status)
        notify(order.customerId, order.id, "ORDER_STATUS", "تحديث الطلب", order.status)
        return changed(order, "تم تحديث حالة الطلب")
    }

    private fun cancel(user: User, body: JSONObject): JSONObject {
        val order = order(user, body, "CUSTOMER", setOf("OPEN", "ASSIGNED"))
        order.status = "CANCELLED"
        order.extra.put("cancelReason", body.optString("reason").trim())
        notify(order.courierId, order.id, "ORDER_CANCELLED", "تم إلغاء الطلب", body.optString("reason"))
        return changed(order, "تم إلغاء الطلب")
    }

    private fun assigned(user: User, body: JSONObject, statuses: Set<String>): Order =
        order(user, body, "COURIER", statuses).also { if (it.courierId != user.uid) throw ApiError(403, "لا تملك صلاحية على هذا الطلب") }

    private fun confirmCash(user: User, body: JSONObject, statuses: Set<String>): JSONObject {
        val order = order(user, body, "CUSTOMER", statuses)
        if (!body.optBoolean("received")) throw ApiError(400, "أكّد استلام الطلب أولاً")
        order.status = "COMPLETED"
        order.extra.put("cashPaidSyp", body.optLong("cashPaidSyp"))
        user.completedOrders++
        val fee = order.extra.optLong("deliveryFee")
        commissions[order.id] = Commission(order.id, order.courierId, fee, fee * commissionPercent / 100, "AWAITING_APPROVAL")
        notify(order.courierId, order.id, "ORDER_COMPLETED", "اكتمل الطلب", "أكد العميل استلام المبلغ")
        return changed(order, "اكتمل الطلب")
    }

    private fun action(user: User, body: JSONObject): JSONObject = when (body.optString("action")) {
        "RecordPurchase" -> {
            val order = assigned(user, body, setOf("PICKED_UP", "ON_THE_WAY"))
            val path = body.optString("receiptPath")
            if (path.isNotBlank() && path !in receipts) throw ApiError(400, "صورة الفاتورة غير موجودة")
            if (path.isBlank() && body.optString("proofText").isBlank()) throw ApiError(400, "أضف وصف الفاتورة أو صورتها")
            order.extra.put("goodsCost", body.optLong("goodsCost")).put("proofText", body.optString("proofText").trim()).put("receiptPath", path)
            notify(order.customerId, order.id, "PURCHASE_RECORDED", "تم الشراء", "سجّل المندوب فاتورة الشراء")
            changed(order, "تم تسجيل الشراء")
        }
        "ConfirmDelivery" -> {
            val order = assigned(user, body, setOf("ON_THE_WAY"))
            order.status = "DELIVERED"
            notify(order.customerId, order.id, "ORDER_DELIVERED", "وصل الطلب", "أكد المندوب التسليم")
            changed(order, "تم تأكيد التسليم")
        }
        "ReportCash" -> {
            val order = assigned(user, body, setOf("DELIVERED"))
            order.status = "CASH_REPORTED"
            order.extra.put("cashPaidSyp", body.optLong("cashPaidSyp"))
            notify(order.customerId, order.id, "CASH_REPORTED", "تأكيد المبلغ", "سجّل المندوب المبلغ المستلم")
            changed(order, "تم تسجيل المبلغ")
        }
        "ConfirmCash" -> confirmCash(user, body, setOf("CASH_REPORTED"))
        "RateOrder" -> {
            val order = order(user, body, "CUSTOMER", setOf("COMPLETED"))
            val stars = body.optInt("stars")
            if (stars !in 1..5 || order.extra.optInt("rating") != 0) throw ApiError(400, "التقييم من 1 إلى 5 ومرة واحدة")
            order.extra.put("rating", stars)
            changed(order, "شكراً لتقييمك")
        }
        "MarkRead" -> { notifications.filter { it.getString("recipientId") == user.uid }.forEach { it.put("read", true) }; JSONObject().put("ok", true) }
        "SubmitApplication" -> apply(user, body.getJSONObject("application"))
        "ReviewApplication" -> reviewApplication(admin(user), body)
        "CourierDebt" -> {
            val due = commissions.values.filter { it.courierId == user.uid && it.status == "DUE" }
            JSONObject().put("totalDue", due.sumOf { it.amount }).put("dueCount", due.size).put("currency", "SYP")
        }
        "PendingCommissions" -> JSONObject().put("items", JSONArray(commissions.values.filter { it.courierId == user.uid && it.status != "PAID" }.map { commission ->
            val request = requests.values.lastOrNull { it.orderId == commission.orderId }
            JSONObject().put("orderId", commission.orderId).put("deliveryFee", commission.deliveryFee).put("amount", commission.amount)
                .put("status", commission.status).put("requestId", request?.requestId.orEmpty()).put("requestStatus", request?.status.orEmpty())
        }))
        "CreateCommissionRequest" -> {
            val commission = commissions[body.optString("orderId")]?.takeIf { it.courierId == user.uid && it.status == "DUE" }
                ?: throw ApiError(409, "لا توجد عمولة مستحقة لهذا الطلب")
            val request = requests.values.lastOrNull { it.orderId == commission.orderId && it.status in setOf("PENDING_TRANSFER", "SUBMITTED") }
                ?: PaymentRequest(newId(), commission.orderId, user.uid, commission.amount).also { requests[it.requestId] = it }
            JSONObject().put("requestId", request.requestId).put("orderId", request.orderId).put("amount", request.amount)
                .put("currency", "SYP").put("shamCashAccount", shamCashAccount).put("status", request.status)
        }
        "SubmitCommissionTransfer" -> {
            val request = requests[body.optString("requestId")]?.takeIf { it.courierId == user.uid && it.status == "PENDING_TRANSFER" }
                ?: throw ApiError(409, "طلب الدفع غير متاح")
            val reference = body.optString("transferReference").trim()
            if (reference.isBlank()) throw ApiError(400, "أدخل رقم الحوالة")
            request.status = "SUBMITTED"; request.transferReference = reference; request.payerNote = body.optString("payerNote"); request.submittedAt = System.currentTimeMillis()
            JSONObject().put("requestId", request.requestId).put("status", request.status)
        }
        "ApproveCommission" -> {
            admin(user)
            val commission = commissions[body.optString("orderId")]?.takeIf { it.status == "AWAITING_APPROVAL" } ?: throw ApiError(409, "لا توجد عمولة بانتظار الاعتماد")
            val fee = body.optLong("verifiedDeliveryFee")
            if (fee < 0) throw ApiError(400, "أجرة غير صالحة")
            commission.deliveryFee = fee; commission.amount = fee * commissionPercent / 100; commission.status = "DUE"
            notify(commission.courierId, commission.orderId, "COMMISSION_DUE", "عمولة مستحقة", "${commission.amount} ل.س")
            JSONObject().put("orderId", commission.orderId).put("amount", commission.amount).put("status", commission.status)
        }
        "AdminTransfers" -> { admin(user); JSONObject().put("items", JSONArray(requests.values.filter { it.status == "SUBMITTED" }.map { request ->
            JSONObject().put("requestId", request.requestId).put("orderId", request.orderId).put("courierId", request.courierId)
                .put("courierHgoId", users.first { it.uid == request.courierId }.hgoId).put("amount", request.amount).put("currency", "SYP")
                .put("transferReference", request.transferReference).put("payerNote", request.payerNote).put("status", request.status).put("submittedAt", request.submittedAt)
        })) }
        "ReviewTransfer" -> {
            admin(user)
            val request = requests[body.optString("requestId")]?.takeIf { it.status == "SUBMITTED" } ?: throw ApiError(409, "الحوالة غير متاحة للمراجعة")
            if (body.optString("decision") == "VERIFY") { request.status = "VERIFIED"; commissions[request.orderId]?.status = "PAID" } else request.status = "REJECTED"
            notify(request.courierId, request.orderId, "TRANSFER_REVIEWED", "مراجعة الحوالة", request.status)
            JSONObject().put("requestId", request.requestId).put("status", request.status)
        }
        "FindUser" -> { admin(user); me(users.firstOrNull { it.hgoId.equals(body.optString("hgoId").trim(), true) } ?: throw ApiError(404, "لا يوجد مستخدم بهذا الرقم")) }
        "UnbindDevice" -> {
            admin(user)
            val courier = users.firstOrNull { it.uid == body.optString("courierUid") && it.role == "COURIER" } ?: throw ApiError(404, "المندوب غير موجود")
            courier.deviceHash = ""
            JSONObject().put("ok", true)
        }
        "SendAdminMessage" -> {
            admin(user)
            val recipient = users.firstOrNull { it.uid == body.optString("recipientId") } ?: throw ApiError(404, "المستخدم غير موجود")
            JSONObject().put("messageId", adminMessage(user, recipient.uid, body))
        }
        "AdminChat" -> {
            val other = if (user.role == "ADMIN") body.optString("userId") else user.uid
            JSONObject().put("items", JSONArray(adminMessages.filter { it.getString("senderId") == other || it.getString("recipientId") == other }))
        }
        "ReplyToAdmin" -> JSONObject().put("messageId", adminMessage(user, users.first { it.role == "ADMIN" }.uid, body))
        "RewardsStatus" -> JSONObject().put("active", System.currentTimeMillis() < rewardsUntil).put("courierCredit", user.courierCredit)
            .put("progress", user.completedOrders % 5).put("availableRewards", rewardsAvailable(user))
        else -> throw ApiError(400, "عملية غير معروفة")
    }

    private fun admin(user: User): User = user.takeIf { it.role == "ADMIN" } ?: throw ApiError(403, "للإدارة فقط")

    private fun adminMessage(sender: User, recipientId: String, body: JSONObject): String {
        val text = body.optString("text").trim()
        if (text.isBlank() || text.length > 1000) throw ApiError(400, "اكتب رسالة بين 1 و1000 محرف")
        val id = newId()
        adminMessages += JSONObject().put("id", id).put("senderId", sender.uid).put("recipientId", recipientId)
            .put("senderRole", sender.role).put("text", text).put("createdAt", System.currentTimeMillis())
        notify(recipientId, "", "ADMIN_MESSAGE", "رسالة جديدة", text)
        return id
    }

    // ---- applications

    private fun apply(user: User, body: JSONObject): JSONObject {
        if (user.role != "CUSTOMER") throw ApiError(403, "الطلب متاح للعملاء فقط")
        if (!body.optBoolean("termsAccepted", body.optBoolean("eligibilityConfirmed"))) throw ApiError(400, "يجب الموافقة على الشروط")
        val fullName = body.optString("courierFullName").ifBlank { body.optString("fullName") }.trim()
        if (fullName.isBlank()) throw ApiError(400, "أدخل الاسم الكامل")
        val application = JSONObject().put("id", body.optString("id").ifBlank { newId() }).put("type", body.optString("type", "COURIER"))
            .put("fullName", fullName).put("phone", user.phone).put("area", body.optString("courierAddress").ifBlank { body.optString("area") })
            .put("vehicle", body.optString("courierVehicleInfo").ifBlank { body.optString("vehicle") })
            .put("nationalId", body.optString("courierNationalId").ifBlank { body.optString("nationalId") })
            .put("age", body.optInt("courierAge", body.optInt("age"))).put("createdAt", System.currentTimeMillis())
            .put("applicantId", user.uid).put("status", "PENDING")
        applications.removeAll { it.getString("applicantId") == user.uid && it.getString("status") == "PENDING" }
        applications += application
        return JSONObject().put("id", application.getString("id"))
    }

    private fun cancelApplication(user: User): JSONObject {
        applications.removeAll { it.getString("applicantId") == user.uid && it.getString("status") == "PENDING" }
        if (user.role == "CUSTOMER") user.requestedAccountType = ""
        return JSONObject().put("ok", true)
    }

    private fun reviewApplication(admin: User, body: JSONObject): JSONObject {
        val application = applications.firstOrNull { it.getString("id") == body.optString("id") && it.getString("status") == "PENDING" }
            ?: throw ApiError(404, "الطلب غير موجود")
        val status = body.optString("status")
        if (status !in setOf("APPROVED", "REJECTED")) throw ApiError(400, "قرار غير صالح")
        application.put("status", status)
        val applicant = users.first { it.uid == application.getString("applicantId") }
        if (status == "APPROVED" && application.getString("type") == "COURIER") applicant.role = "COURIER"
        notify(applicant.uid, "", "APPLICATION_REVIEWED", "مراجعة طلب الانضمام", status)
        return JSONObject().put("id", application.getString("id")).put("status", status)
    }

    // ---- chat, receipts, location

    private fun participant(user: User, orderId: String): Order {
        val order = orders[orderId] ?: throw ApiError(404, "الطلب غير موجود")
        if (user.role != "ADMIN" && user.uid != order.customerId && user.uid != order.courierId) throw ApiError(403, "لا تملك صلاحية على هذا الطلب")
        return order
    }

    private fun chatMessages(user: User, orderId: String): JSONObject {
        participant(user, orderId)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return JSONObject().put("messages", JSONArray(chats.filter { it.getString("orderId") == orderId }.map {
            JSONObject().put("id", it.getString("id")).put("sender_uid", it.getString("senderId")).put("message", it.getString("message"))
                .put("created_at", format.format(Date(it.getLong("createdAt"))))
        }))
    }

    private fun sendChat(user: User, body: JSONObject): JSONObject {
        val order = participant(user, body.optString("orderId"))
        val text = body.optString("message").trim()
        if (text.isBlank() || text.length > 1000) throw ApiError(400, "اكتب رسالة بين 1 و1000 محرف")
        val id = newId()
        chats += JSONObject().put("id", id).put("orderId", order.id).put("senderId", user.uid).put("message", text).put("createdAt", System.currentTimeMillis())
        notify(if (user.uid == order.customerId) order.courierId else order.customerId, order.id, "CHAT_MESSAGE", "رسالة جديدة", text)
        return JSONObject().put("id", id)
    }

    private fun storeReceipt(user: User, orderId: String, jpeg: ByteArray): JSONObject {
        val order = orders[orderId]?.takeIf { it.courierId == user.uid } ?: throw ApiError(403, "لا تملك صلاحية على هذا الطلب")
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw ApiError(400, "الصورة ليست JPEG")
        val path = "orderReceipts/${order.id}/${newId()}.jpg"
        receipts[path] = jpeg
        return JSONObject().put("path", path)
    }

    private fun receipt(user: User, orderId: String, key: String): ByteArray {
        participant(user, orderId)
        if (!key.startsWith("orderReceipts/$orderId/")) throw ApiError(400, "مسار الفاتورة غير صالح")
        return receipts[key] ?: throw ApiError(404, "الفاتورة غير موجودة")
    }

    private fun location(user: User, orderId: String, body: JSONObject): JSONObject {
        val order = orders[orderId]?.takeIf { it.courierId == user.uid && it.status in setOf("ASSIGNED", "PICKED_UP", "ON_THE_WAY") }
            ?: throw ApiError(403, "لا يوجد طلب نشط لهذا المندوب")
        order.extra.put("courierLatitude", body.getDouble("latitude")).put("courierLongitude", body.getDouble("longitude"))
        return JSONObject().put("ok", true)
    }

    companion object {
        /**
         * Arguments: --port N, --admin email:password, --sham-cash ACCOUNT,
         * --transfer-code CODE:emailOrPhone and --reset-token TOKEN:email (both may repeat),
         * --rewards-until EPOCH_MILLIS.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).filter { it.size == 2 }
            fun one(name: String) = options.lastOrNull { it[0] == name }?.get(1)
            fun pairs(name: String) = options.filter { it[0] == name }.associate { it[1].substringBefore(':') to it[1].substringAfter(':') }.toMutableMap()
            val backend = StandInBackend(
                admin = one("--admin") ?: "admin@hgo.example:admin-password-1",
                shamCashAccount = one("--sham-cash") ?: "0999000000",
                transferCodes = pairs("--transfer-code"),
                resetTokens = pairs("--reset-token"),
            )
            one("--rewards-until")?.let { backend.rewardsUntil = it.toLong() }
            val port = backend.start(one("--port")?.toInt() ?: 8787)
            println("HGO stand-in backend on http://127.0.0.1:$port/v1")
        }
    }
}

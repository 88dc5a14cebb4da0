/*
 * Checks the push messaging service and the notification inbox under Robolectric: token
 * registration with the backend, one notification per id for the signed-in account, and a tap that
 * opens its order. signedIn logs in through the API and writes the session straight into the
 * runtime store without starting an activity, so the service finds an account. message builds the
 * data payload the service reads. Notifications are read back from the shadow NotificationManager.
 */
package com.example.localdelivery

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.example.localdelivery.ScreenDriver.api
import com.example.localdelivery.ScreenDriver.backend
import com.example.localdelivery.ScreenDriver.click
import com.example.localdelivery.ScreenDriver.publish
import com.example.localdelivery.ScreenDriver.register
import com.example.localdelivery.ScreenDriver.shows
import com.example.localdelivery.ScreenDriver.waitFor
import com.example.localdelivery.ScreenDriver.waitUntil
import com.example.localdelivery.data.CloudflareNotificationInbox
import com.example.localdelivery.data.CloudflareRuntime
import com.example.localdelivery.data.CloudflareSession
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 15: the push token, one notification per id, and the tap that opens the order. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The app signed in as a new customer, as after a login; returns the customer's token. */
    private fun signedIn(): String {
        // The session is copied from the login reply, with both tokens and both expiries, rather
        // than made by signing in on screen.
        backend()
        register("sara@example.com", "0911111111")
        val login = api("/auth/login", JSONObject().put("email", "sara@example.com").put("password", ScreenDriver.PASSWORD))
        // The runtime must be initialized before its session store can take the session.
        CloudflareRuntime.initialize(app)
        CloudflareRuntime.sessions.save(CloudflareSession(login.getString("token"), login.getString("uid"), login.getLong("expiresAt"), login.getString("refreshToken"), login.getLong("refreshExpiresAt")))
        return login.getString("token")
    }

    /**
     * notificationId is the key for duplicates and recipientUid is compared with the signed-in
     * uid; orderId defaults to order-1 and the type is NEW_OFFER.
     */
    private fun message(recipient: String, id: String, orderId: String = "order-1") = RemoteMessage(Bundle().apply {
        putString("notificationId", id); putString("recipientUid", recipient); putString("title", "عرض جديد")
        putString("body", "أجرة التوصيل 5000 ل.س"); putString("orderId", orderId); putString("notificationType", "NEW_OFFER")
    })

    @Test
    fun newTokenIsRegisteredOnceTheOldTokenIsRetired() {
        signedIn()
        // create() runs the service's onCreate so its callbacks can be called directly.
        val service = Robolectric.buildService(LocalDeliveryMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        val push = app.getSharedPreferences("hgo-cloudflare-push", Context.MODE_PRIVATE)
        // The first new token first retires the legacy token, recorded as a flag in these
        // preferences.
        waitUntil("old token retired") { push.getBoolean("legacyTokenRetired", false) }
        // Retiring also asks FCM for its current token; that answer settles before the next token.
        Thread.sleep(1_000)
        service.onNewToken("token-2")
        // Reads the backend's user list directly until the last user holds token-2.
        waitUntil("token registered") { ScreenDriver.current!!.users.last().pushToken == "token-2" }
        // On resume the app asks for the current token; without Play services that fails quietly.
        FcmTokenRepository.syncCurrentToken()
    }

    @Test
    fun messageShowsOneNotificationPerIdForTheSignedInAccountOnly() {
        signedIn()
        // Posting notifications needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = CloudflareRuntime.client.uid
        val service = Robolectric.buildService(LocalDeliveryMessagingService::class.java).create().get()
        // Two messages share the id n-1 and one goes to another uid, so only one notification is
        // shown.
        service.onMessageReceived(message(uid, "n-1"))
        service.onMessageReceived(message(uid, "n-1"))
        service.onMessageReceived(message("someone-else", "n-2"))
        assertEquals(1, notifications.size)
        val shown = shadowOf(notifications.single())
        assertEquals("عرض جديد", shown.contentTitle)
        assertEquals("delivery_updates", notifications.single().channelId)
        // The PendingIntent keeps the Intent it wraps, so its extras can be read.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("order-1", tap.getStringExtra("orderId"))
        assertEquals("NEW_OFFER", tap.getStringExtra("notificationType"))
        // An expired session shows nothing.
        CloudflareRuntime.sessions.save(CloudflareRuntime.sessions.state.value!!.copy(expiresAt = 1))
        service.onMessageReceived(message(uid, "n-3"))
        assertEquals(1, notifications.size)
    }

    @Test
    fun tapOpensTheOrderOnceAndANewIntentOpensAnother() {
        val customer = signedIn()
        val first = publish(customer, "Bread")
        val second = publish(customer, "Milk")
        val tap = { id: String -> Intent(app, MainActivity::class.java).putExtra("orderId", id).putExtra("notificationType", "NEW_OFFER") }
        // setup() runs the activity through resume with the tap as its launch intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap(first)).setup()
        waitFor("الحالة: بانتظار العروض")
        assertTrue(shows("Bread"))
        // Returns to the order list before the activity is recreated.
        click("\u0631\u062c\u0648\u0639 \u0625\u0644\u0649 \u0627\u0644\u0637\u0644\u0628\u0627\u062a")
        // The launch intent lost its extras when read, so a recreated activity stays home.
        controller.recreate()
        waitFor("HGO HGO-")
        // A further 500 ms idle gives any late navigation time to show before checking it did not
        // happen.
        ScreenDriver.idle(500)
        assertFalse(shows("الحالة:"))
        // newIntent hands the second tap to the running activity, which opens that order.
        controller.newIntent(tap(second))
        waitFor("الحالة: بانتظار العروض")
        assertTrue(shows("Milk"))
    }

    @Test
    fun inboxRecordsIdsPerAccount() {
        val inbox = CloudflareNotificationInbox(app)
        // Two accounts whose sessions never expire.
        val a = CloudflareSession("token-a", "uid-a", Long.MAX_VALUE)
        val b = CloudflareSession("token-b", "uid-b", Long.MAX_VALUE)
        // display returns true only when the id is new for that account and the show lambda
        // succeeds. So n-1 shows once for account a and again for account b.
        assertTrue(inbox.display(a, "uid-a", "n-1") { true })
        assertFalse(inbox.display(a, "uid-a", "n-1") { true })
        assertTrue(inbox.display(b, "uid-b", "n-1") { true })
        // A display that failed is not recorded, so it can show later.
        assertFalse(inbox.display(a, "uid-a", "n-2") { false })
        assertTrue(inbox.display(a, "uid-a", "n-2") { true })
    }
}

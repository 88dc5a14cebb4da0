/*
 * Handles push traffic: a new token is stored through FcmTokenRepository, and each incoming
 * message is passed to the inbox's display call along with the current session, recipient uid and
 * notificationId. A lambda that builds and posts a system notification goes with it. That
 * notification opens the launcher activity with orderId and notificationType extras, which
 * MainActivity reads. CloudflareRuntime.initialize runs at the start of both callbacks, before the
 * runtime's sessions or the token store are used.
 */
package com.example.localdelivery

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.localdelivery.data.CloudflareNotificationInbox
import com.example.localdelivery.data.CloudflareRuntime
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LocalDeliveryMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Initializes the runtime before the token is saved, the same order onMessageReceived
        // uses.
        CloudflareRuntime.initialize(this)
        FcmTokenRepository.saveToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // This must run before sessions.state.value is read below, because that value is passed to
        // display as the current session.
        CloudflareRuntime.initialize(this)
        // When present, this id is used three ways: it goes to the inbox, it is hashed into the
        // notification id, and it is hashed into the PendingIntent request code. A repeated id
        // therefore replaces the earlier notification instead of adding a second one.
        val stableId = message.data["notificationId"]
        CloudflareNotificationInbox(this).display(
            session = CloudflareRuntime.sessions.state.value,
            recipientUid = message.data["recipientUid"],
            notificationId = stableId,
        ) {
            // The lambda is handed to display, which decides whether and when it runs. A missing
            // title or body falls back to a fixed default text.
            showNotification(
                title = message.data["title"] ?: "HGO",
                body = message.data["body"] ?: "لديك تحديث جديد",
                orderId = message.data["orderId"],
                type = message.data["notificationType"],
                stableId = stableId,
            )
        }
    }

    /**
     * Returns true only after notify succeeds. It returns false if there is no launcher activity,
     * if POST_NOTIFICATIONS is not granted, or if notify throws a SecurityException.
     */
    private fun showNotification(
        title: String,
        body: String,
        orderId: String?,
        type: String?,
        stableId: String? = null,
    ): Boolean {
        // This runs before every post. Creating a channel that already exists does not reset the
        // importance the user chose.
        createNotificationChannel()
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                // CLEAR_TOP with SINGLE_TOP sends the intent to an existing top instance through
                // onNewIntent instead of stacking a new activity.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Blank values are left out, so MainActivity's blank orderId check finds no
                // target.
                if (!orderId.isNullOrBlank()) putExtra("orderId", orderId)
                if (!type.isNullOrBlank()) putExtra("notificationType", type)
            }
        if (launchIntent == null) {
            Log.e(TAG, "Launcher activity not found")
            return false
        }

        // The request code is the hash of stableId, or else of "type:orderId", for example
        // "offer:42". Equal codes reuse one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
        // newest extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            (stableId ?: "${type.orEmpty()}:${orderId.orEmpty()}").hashCode(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Before Android 13 there is no runtime notification permission, so posting is always
        // allowed there.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!canPost) return false

        return try {
            // Without a stableId, the current millis are masked to 31 bits so the id is
            // non-negative. For example, 0x180000005 masks to 5.
            val id = stableId?.hashCode() ?: (System.currentTimeMillis() and 0x7fffffffL).toInt()
            NotificationManagerCompat.from(this).notify(id, notification)
            true
        } catch (error: SecurityException) {
            Log.w(TAG, "Notification permission denied", error)
            false
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "إشعارات الطلبات والعروض والمحادثات"
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    companion object {
        private const val CHANNEL_ID = "delivery_updates"
        private const val CHANNEL_NAME = "تحديثات الطلبات"
        private const val TAG = "HGO_FCM"
    }
}

/*
 * Hosts the Compose UI and turns notification launch extras into a HgoNotificationTarget held in
 * Compose state. Those extras arrive either in the intent that created the activity or in later
 * intents delivered through onNewIntent. DeliveryApp receives the target and clears it through
 * onNotificationTargetHandled, so each target is acted on once. The token is resynced every time
 * the activity resumes.
 */
package com.example.localdelivery

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.localdelivery.data.CloudflareRuntime
import com.example.localdelivery.ui.DeliveryApp
import com.example.localdelivery.ui.DeliveryTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting a target from onNewIntent recomposes DeliveryApp while it is on
     * screen.
     */
    private var notificationTarget: HgoNotificationTarget? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CloudflareRuntime.initialize(this)
        // The target is read before setContent, so the first composition already sees it.
        readNotificationTarget(intent)
        enableEdgeToEdge()
        setContent {
            DeliveryTheme {
                // Keying the ViewModel by uid gives each signed-in user a separate AppViewModel
                // instance instead of reusing another user's.
                CloudflareAuthGate { userProfile ->
                    val viewModel: AppViewModel = viewModel(
                        key = "cloudflare-${userProfile.uid}",
                    )
                    DeliveryApp(
                        viewModel = viewModel,
                        userProfile = userProfile,
                        notificationTarget = notificationTarget,
                        onNotificationTargetHandled = { notificationTarget = null },
                    )
                }
            }
        }
    }

    @Composable
    private fun onCreateContent(activity: MainActivity) {
        DeliveryTheme {
            CloudflareAuthGate { userProfile ->
                val viewModel: AppViewModel = viewModel()
                DeliveryApp(
                    viewModel = viewModel,
                    userProfile = userProfile,
                    notificationTarget = activity.notificationTarget,
                    onNotificationTargetHandled = { activity.notificationTarget = null },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first launch.
        FcmTokenRepository.syncCurrentToken()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent rather than the one that started the
        // activity.
        setIntent(intent)
        readNotificationTarget(intent)
    }

    private fun readNotificationTarget(intent: Intent?) {
        // Example: an orderId of " 42 " becomes "42". The type comes from notificationType, or
        // from "type" when that extra is absent.
        val orderId = intent?.getStringExtra("orderId").orEmpty().trim()
        val type = intent?.getStringExtra("notificationType")
            ?: intent?.getStringExtra("type")
        val normalizedType = type.orEmpty().trim()
        // With a blank orderId the current target is kept unchanged and the extras are left
        // untouched.
        if (orderId.isBlank()) return
        notificationTarget = HgoNotificationTarget(orderId, normalizedType)
        // The extras are removed so that reading this same Intent object again yields no target.
        intent?.removeExtra("orderId")
        intent?.removeExtra("notificationType")
        intent?.removeExtra("type")
    }
}

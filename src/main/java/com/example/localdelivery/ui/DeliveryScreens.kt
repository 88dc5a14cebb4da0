package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppUserProfile
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.HgoNotificationTarget

@Composable
fun DeliveryApp(
    viewModel: AppViewModel,
    userProfile: AppUserProfile,
    notificationTarget: HgoNotificationTarget?,
    onNotificationTargetHandled: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    Column(Modifier.padding(16.dp)) {
        state.orders.forEach { Text(it.description) }
    }
}

/*
 * Provides the app's Material theme, which sets fixed primary and secondary colours over a
 * background Surface, and a logo image drawn at a size the caller chooses.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.example.localdelivery.R

@Composable
fun DeliveryTheme(content: @Composable () -> Unit) {
    // Only primary and secondary are overridden. Every other colour comes from the default light
    // scheme.
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF00796B), secondary = Color(0xFF1A237E))) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}

@Composable
fun HgoLogo(width: Dp, height: Dp) {
    // ContentScale.Fit keeps the logo's aspect ratio inside the width-by-height box and leaves
    // spare space instead of cropping.
    Image(painterResource(R.drawable.hgo_logo), contentDescription = "HGO", modifier = Modifier.size(width, height), contentScale = ContentScale.Fit)
}

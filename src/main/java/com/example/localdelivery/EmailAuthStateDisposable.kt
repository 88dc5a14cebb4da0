/*
 * Removes the held Firebase auth listener when its Compose DisposableEffect leaves composition or
 * restarts.
 */
package com.example.localdelivery

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

class EmailAuthStateDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}

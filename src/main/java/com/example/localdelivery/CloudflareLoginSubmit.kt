/*
 * Submits the sign-in form kept in Compose state holders, picking registration, password reset or
 * login from the mode value and writing the outcome back into the same states. Any mode other than
 * "register" or "reset" is treated as login. The busy flag is set to false on every exit,
 * including failure and cancellation.
 */
package com.example.localdelivery

import androidx.compose.runtime.MutableState
import com.example.localdelivery.data.CloudflareClient
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun cloudflareLoginSubmit(
    client: CloudflareClient,
    modeState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    phoneState: MutableState<String>,
    courierState: MutableState<Boolean>,
    termsState: MutableState<Boolean>,
    tokenState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        when (modeState.value) {
            "register" -> {
                val payload = JSONObject()
                    .put("email", emailState.value.trim())
                    .put("password", passwordState.value)
                    .put("phone", phoneState.value.trim())
                    .put("accountType", if (courierState.value) "COURIER" else "CUSTOMER")
                    .put("acceptTerms", termsState.value)
                // If this call throws, the login below is skipped and the catch shows the error.
                client.request("/auth/register", payload, false)
                // A successful registration signs the user in right away.
                client.login(emailState.value, passwordState.value)
            }
            "reset" -> {
                val payload = JSONObject().put("token", tokenState.value.trim()).put("password", passwordState.value)
                client.request("/auth/reset", payload, false)
                // Clearing the token and switching to login makes the next submit use the login
                // branch.
                tokenState.value = ""
                passwordState.value = ""
                modeState.value = "login"
                messageState.value = "تم تعيين كلمة المرور. سجّل الدخول الآن"
            }
            else -> client.login(emailState.value, passwordState.value)
        }
        // This runs only when no call threw, so a failed attempt keeps the password for a retry.
        passwordState.value = ""
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the broad catch so it is never shown as a form error.
        throw error
    } catch (error: Exception) {
        // A null message falls back to fixed generic text.
        messageState.value = error.message ?: "تعذر إتمام العملية"
    } finally {
        busyState.value = false
    }
}

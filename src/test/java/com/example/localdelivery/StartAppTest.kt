package com.example.localdelivery

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its launcher does and prints what the screen shows. The README's start
 * command runs this test with -Dhgo.endpoint pointing at a running stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun mainActivityOpensOnTheSignInScreen() {
        ScreenDriver.reset(System.getProperty("hgo.endpoint") ?: "https://delivery-staging.example")
        ScreenDriver.launch()
        val texts = ScreenDriver.texts()
        println("== MainActivity shows ==\n" + texts.joinToString("\n"))
        assertTrue(texts.toString(), ScreenDriver.shows("تسجيل الدخول") && ScreenDriver.shows("كلمة المرور"))
        // With -Dhgo.email and -Dhgo.password it signs in against the backend and prints the home screen.
        val email = System.getProperty("hgo.email") ?: return
        ScreenDriver.signIn(email, System.getProperty("hgo.password").orEmpty())
        ScreenDriver.waitFor("HGO HGO-")
        println("== after sign-in ==\n" + ScreenDriver.texts().joinToString("\n"))
    }
}

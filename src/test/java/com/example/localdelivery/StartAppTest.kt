package com.example.localdelivery

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ScreenDriver.idle(500)
        val texts = ScreenDriver.texts()
        println("== MainActivity shows ==\n" + texts.joinToString("\n"))
        assertTrue(texts.toString(), ScreenDriver.shows("تسجيل الدخول") && ScreenDriver.shows("كلمة المرور"))
    }
}

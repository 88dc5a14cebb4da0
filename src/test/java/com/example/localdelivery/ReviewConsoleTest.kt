package com.example.localdelivery

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(ReviewVariantRunner::class)
class ReviewConsoleTest {
    @Test
    fun consoleOpensInTheReviewVariant() {
        val activity = Robolectric.buildActivity(CloudflareReviewActivity::class.java).setup().get()
        assertEquals("com.example.localdelivery.cloudflare.review", activity.packageName)
        val texts = ScreenDriver.viewTexts(activity.window.decorView)
        println("== CloudflareReviewActivity shows ==\n" + texts.filter { it.isNotBlank() }.joinToString("\n"))
        assertTrue(texts.toString(), "عنوان الخادم" in texts && "معرف الطلب" in texts && "دخول" in texts)
    }
}

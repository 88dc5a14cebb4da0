package com.example.localdelivery

import java.util.Properties
import org.robolectric.RobolectricTestRunner

/** Runs a test class in the review variant: the resource apk whose package id is the review console's. */
class ReviewVariantRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getBuildSystemApiProperties(): Properties = Properties().apply {
        ReviewVariantRunner::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config_review.properties")!!.use(::load)
    }
}

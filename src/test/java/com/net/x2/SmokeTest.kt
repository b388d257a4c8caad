package com.net.x2

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun app() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("APP " + app.javaClass + " " + app.applicationInfo.sourceDir + " " + app.packageName)
        assertTrue(app is App)
    }
}

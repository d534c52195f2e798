package com.lannonia

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.lannonia.data.LastUrlStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchUrlIsRememberedAndPlayedOnAKeptOnScreen() {
        val url = Streams.sample("mp4").toURI().toString()
        Streams.launch(url).use { scenario ->
            assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
            scenario.onActivity { activity: Activity ->
                assertTrue(shadowOf(activity.window).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
            }
        }
        assertEquals(url, LastUrlStore(ApplicationProvider.getApplicationContext()).getLastUrl())
    }
}

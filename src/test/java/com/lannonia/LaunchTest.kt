/*
 * Launches MainActivity through Streams.launch with a local MP4 sample's file URI, waits for the
 * player's READY log, and checks the window's keep-screen-on flag and the URL that LastUrlStore
 * keeps. A second launch with no URL must find that stored URL in the stream dialog's field, so
 * the two launches must stay in this order.
 */
package com.lannonia

import android.app.Activity
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lannonia.data.LastUrlStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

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

        // Launched without a URL, the stream dialog's field holds the remembered one.
        Streams.launch(null).use {
            compose.onNodeWithContentDescription("\u6dfb\u52a0\u5730\u5740").performClick()
            compose.onNode(hasSetTextAction()).assertTextContains(url)
        }
    }
}

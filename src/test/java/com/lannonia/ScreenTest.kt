/*
 * Drives MainActivity's Compose screen through its semantics tree as a user would, with
 * HostSurfaceView giving a valid surface and DeviceCodecs registered before each test. Nodes are
 * found by the same strings that PlayerScreenContent shows. Outcomes are checked on screen, in
 * LastUrlStore and AddressBookRepository, and in the player's log through Streams.awaitPlayerLog,
 * which runs the main looper in real time.
 */
package com.lannonia

import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lannonia.data.AddressBookRepository
import com.lannonia.data.LastUrlStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Searches a view tree depth-first for the first SurfaceView and returns null when there is none.
 */
private fun View.findSurfaceView(): SurfaceView? =
    this as? SurfaceView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findSurfaceView() } }

/** The screen's jobs, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
class ScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * These copy PlayerScreenContent's strings, so a change there must be made here too.
     */
    private val addIcon = "\u6dfb\u52a0\u5730\u5740"
    private val menuIcon = "\u5730\u5740\u7c3f"
    private val start = "\u5f00\u59cb\u64ad\u653e"
    private val save = "\u4fdd\u5b58\u5230\u5730\u5740\u7c3f"
    private val choosePreset = "\u9009\u62e9\u5730\u5740\u7c3f\u9884\u8bbe"
    private val add = "\u6dfb\u52a0"
    private val delete = "\u5220\u9664"

    @Before
    fun registerDecoders() = DeviceCodecs.register()

    /**
     * Needs exactly one editable text node on screen, because onNode fails when none or several
     * match.
     */
    private fun typeUrl(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun typedUrlIsTrimmedRememberedAndPlayedButABlankOneIsNot() {
        compose.onNodeWithContentDescription(addIcon).performClick()
        // A blank URL must store nothing and must start no playback within 2 seconds.
        typeUrl("   ")
        compose.onNodeWithText(start).performClick()
        assertNull(LastUrlStore(context).getLastUrl())
        assertFalse(Streams.awaitPlayerLog("PlaybackStateChanged", 2))

        val url = Streams.sample("mp4").toURI().toString()
        compose.onNodeWithContentDescription(addIcon).performClick()
        // The spaces must be trimmed, so the stored value equals url exactly.
        typeUrl("  $url  ")
        compose.onNodeWithText(start).performClick()
        assertEquals(url, LastUrlStore(context).getLastUrl())
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        // Once playback starts, the start text must be gone from the screen.
        compose.onNodeWithText(start).assertDoesNotExist()
    }

    @Test
    fun savedPresetFillsTheUrl() {
        compose.onNodeWithContentDescription(addIcon).performClick()
        typeUrl(" srt://127.0.0.1:9000 ")
        compose.onNodeWithText(save).performClick()
        typeUrl("rtmp://other")
        compose.onNodeWithText(choosePreset).performClick()
        compose.onNodeWithText("Use").performClick()
        // A text field's Text semantics hold both its label and its value, so both are expected
        // here.
        compose.onNode(hasSetTextAction()).assertTextEquals("\u62c9\u6d41\u5730\u5740 (rtmp:// \u6216 srt://)", "srt://127.0.0.1:9000")
        // Choosing a preset also stores it as the last URL.
        assertEquals("srt://127.0.0.1:9000", LastUrlStore(context).getLastUrl())
        compose.onNodeWithText("Use").assertDoesNotExist()
    }

    @Test
    fun addressBookAddsDeletesAndKeepsItsList() {
        compose.onNodeWithContentDescription(menuIcon).performClick()
        // The trailing space is trimmed and the blank third entry is skipped, which leaves two
        // addresses in order.
        typeUrl("rtsp://127.0.0.1:8554/a ")
        compose.onNodeWithText(add).performClick()
        typeUrl("rtmp://127.0.0.1/live/b")
        compose.onNodeWithText(add).performClick()
        typeUrl("  ")
        compose.onNodeWithText(add).performClick()
        assertEquals(listOf("rtsp://127.0.0.1:8554/a", "rtmp://127.0.0.1/live/b"), AddressBookRepository(context).getAddresses())
        compose.onNodeWithText("rtsp://127.0.0.1:8554/a").assertExists()

        compose.onAllNodesWithText(delete)[0].performClick()
        compose.onNodeWithText("rtsp://127.0.0.1:8554/a").assertDoesNotExist()

        // After recreation the list must still hold the kept address and not the deleted one.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription(menuIcon).performClick()
        compose.onNodeWithText("rtmp://127.0.0.1/live/b").assertExists()
        compose.onNodeWithText("rtsp://127.0.0.1:8554/a").assertDoesNotExist()
    }

    @Test
    fun displayedPictureCountShows() {
        compose.onNodeWithContentDescription(addIcon).performClick()
        typeUrl(Streams.sample("mp4").toURI().toString())
        compose.onNodeWithText(start).performClick()
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        // Matches a node whose text parses as an integer above 0, and text that is not a number
        // counts as 0.
        val counted = SemanticsMatcher("a count above 0") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { (it.text.toIntOrNull() ?: 0) > 0 }
        }
        // Runs up to 20 rounds, each 500 ms of real time plus one second of Compose clock, and
        // stops doing work once a count shows, so it takes at most about 10 seconds of wall time.
        repeat(20) {
            if (compose.onAllNodes(counted).fetchSemanticsNodes().isEmpty()) {
                AppHost.runFor(java.time.Duration.ofMillis(500))
                compose.mainClock.advanceTimeBy(1000)
            }
        }
        compose.onNode(counted).assertExists()
        // The 160x120 sample's picture keeps its 4:3 shape.
        val picture = compose.activity.window.decorView.findSurfaceView()!!
        // The sample's 160 / 120 gives 1.333, and the view's width over height must be within 0.02
        // of that.
        assertEquals(4f / 3f, picture.width.toFloat() / picture.height, 0.02f)
    }

    @Test
    fun appNameOpensTheVendorSite() {
        compose.onNodeWithText(context.getString(R.string.app_name)).performClick()
        // Robolectric records the intent that the click sent as the next started activity.
        val sent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("http://www.vendor.example", sent.dataString)
    }
}

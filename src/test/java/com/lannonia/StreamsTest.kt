package com.lannonia

import android.net.Uri
import android.view.SurfaceView
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import com.lannonia.player.ExoPlayerPlayer
import com.lannonia.srt.SrtDataSource
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Each kind of stream, played from the launch intent against a local peer, and kept alive. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
class StreamsTest {
    private val peers = CopyOnWriteArrayList<Process>()
    /**
     * JUnit makes a new instance for each test, so each test picks its own port.
     */
    private val port = Streams.freePort()

    private val relisten = AtomicBoolean()

    @After
    fun stopPeers() {
        // Clearing the flag under the lock means the relisten thread has either already added its
        // peer, which is then destroyed below, or sees false and stops.
        synchronized(peers) { relisten.set(false) }
        // Waiting for each exit lets a peer started right after bind the same port.
        peers.forEach { it.destroy(); it.waitFor() }
    }

    private fun peer(process: Process) = process.also { peers += it }

    /** The screen's player alone, watching its states as the screen has it do. */
    private fun player() = ApplicationProvider.getApplicationContext<android.content.Context>().let { context ->
        ExoPlayerPlayer(context).apply { attachSurface(SurfaceView(context)) { _, _ -> } }
    }

    private fun assertPlaysVideo(url: String, asExtra: Boolean = false) = Streams.launch(url, asExtra).use {
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        // Besides READY, at least one H.264 access unit must reach the host decoder.
        assertTrue(DeviceCodecs.videoUnits.get() > 0)
    }

    @Test
    fun srtStreamGetsTheLatencyAndItsStreamId() {
        peer(Streams.ffmpegPeer("ts", "mpegts", "srt://127.0.0.1:$port?mode=listener"))
        assertPlaysVideo("srt://127.0.0.1:$port?latency=500&streamid=cam1")
        val caller = ShadowLog.getLogsForTag("srt-live-transmit").map { it.msg }
        // The URL asked for a latency of 500, yet the caller's option dump must show 120, while
        // the streamid passes through unchanged.
        assertTrue(caller.contains("\tlatency = '120'"))
        assertTrue(caller.contains("\tstreamid = 'cam1'"))
    }

    @Test
    fun srtReadEndsWhenThePeerEnds() {
        // With -t 2 the peer sends two seconds of the sample and exits, so the reader must reach
        // end of input.
        peer(ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-t", "2", "-i", Streams.sample("ts").path, "-c", "copy", "-f", "mpegts", "srt://127.0.0.1:$port?mode=listener").start())
        val source = SrtDataSource()
        // ffmpeg listens a moment after it starts.
        var tries = 0
        while (runCatching { source.open(DataSpec(Uri.parse("srt://127.0.0.1:$port"))) }.isFailure && ++tries < 20) Thread.sleep(250)
        val reading = Executors.newSingleThreadExecutor().submit<Long> {
            val buffer = ByteArray(4096)
            // Sums each read's bytes until RESULT_END_OF_INPUT, and a read that never ended would
            // make the 20-second get below fail.
            generateSequence { source.read(buffer, 0, buffer.size).takeIf { it != C.RESULT_END_OF_INPUT }?.toLong() }.sum()
        }
        assertTrue(reading.get(20, TimeUnit.SECONDS) > 0)
        source.close()
    }

    @Test
    fun rtmpStreamPlays() {
        peer(Streams.ffmpegPeer("flv", "flv", "-listen", "1", "rtmp://127.0.0.1:$port/live/test"))
        assertPlaysVideo("rtmp://127.0.0.1:$port/live/test")
    }

    @Test
    fun rtspStreamPlays() {
        peer(Streams.rtspPeer(port))
        assertPlaysVideo("rtsp://127.0.0.1:$port/live")
    }

    @Test
    fun httpUrlFromTheUrlExtraPlays() {
        val file = Streams.sample("mp4")
        peer(Streams.httpPeer(port, file))
        assertPlaysVideo("http://127.0.0.1:$port/${file.name}", asExtra = true)
    }

    /** ffmpeg's RTMP listener serves one client, so it listens again each time the player left, until stopPeers. */
    private fun rtmpPeerThatRelistens(url: String) {
        relisten.set(true)
        thread {
            while (true) {
                val listener = synchronized(peers) { if (relisten.get()) peer(Streams.ffmpegPeer("flv", "flv", "-listen", "1", url)) else null }
                // Blocks until this ffmpeg exits, which happens after its one client leaves or
                // when it is destroyed; a null listener means relisten was cleared, which ends the
                // loop.
                listener?.waitFor() ?: break
            }
        }
    }

    @Test
    fun reconnectsUntilThePeerIsBack() {
        val url = "rtmp://127.0.0.1:$port/live/test"
        rtmpPeerThatRelistens(url)
        Streams.launch(url).use {
            assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
            ShadowLog.clear()
            // This also clears relisten, so the first relisten thread stops and no peer is left
            // for the player.
            stopPeers()
            assertTrue(Streams.awaitPlayerLog("Reconnect("))
            ShadowLog.clear()
            rtmpPeerThatRelistens(url)
            assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        }
    }

    @Test
    fun leavingDuringAReconnectStopsItAndReturningRetriesUntilThePeerIsBack() {
        val url = "rtmp://127.0.0.1:$port/live/test"
        // No peer is started, so the first connection fails and reconnects begin.
        Streams.launch(url).use { scenario ->
            assertTrue(Streams.awaitPlayerLog("Reconnect("))
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLog.clear()
            assertFalse(Streams.awaitPlayerLog("Reconnect(", 2))
            scenario.moveToState(Lifecycle.State.RESUMED)
            // A timeout of 0 seconds checks the log once, so resuming must already have logged a
            // manual reconnect.
            assertTrue(Streams.awaitPlayerLog("Reconnect(manual)", 0))
            // By then the first manual attempt has failed for good.
            AppHost.runFor(Duration.ofSeconds(8))
            rtmpPeerThatRelistens(url)
            assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        }
    }

    @Test
    fun streamPlayedDuringAReconnectIsRetriedUntilItsSlowServerAnswers() {
        DeviceCodecs.register()
        val player = player()
        // Nothing listens on a fresh free port, so this RTMP attempt fails and starts
        // reconnecting.
        player.play("rtmp://127.0.0.1:${Streams.freePort()}/live/none", 120)
        assertTrue(Streams.awaitPlayerLog("Reconnect("))
        val file = Streams.sample("ts")
        peer(Streams.httpPeer(port, file, delaySeconds = 2))
        // The HTTP peer answers each request after 2 seconds, so READY shows that the new URL
        // replaced the failing one and was retried through the delay.
        player.play("http://127.0.0.1:$port/${file.name}", 120)
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        player.release()
    }

    @Test
    fun streamPlayedAfterStopIsWatchedAndReleaseEndsItsRetries() {
        val player = player()
        // Calling stop before any play must still leave the next stream watched, so a buffering
        // timeout leads to a reconnect within 5 seconds.
        player.stop()
        player.play("rtmp://127.0.0.1:$port/live/none", 120)
        assertTrue(Streams.awaitPlayerLog("Reconnect(buffering_timeout)", 5))
        player.release()
        ShadowLog.clear()
        // The log was cleared after release, so any Reconnect line here would come from a retry
        // that outlived release.
        assertFalse(Streams.awaitPlayerLog("Reconnect(", 3))
    }

    @Test
    fun stopsInTheBackgroundResumesInTheForegroundAndReleases() {
        val scenario = Streams.launch(Streams.sample("mp4").toURI().toString())
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        ShadowLog.clear()
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(Streams.awaitPlayerLog("Reconnect(", 3))
        // A timeout of 0 seconds checks only the log that the previous 3-second wait gathered.
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: IDLE", 0))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(Streams.awaitPlayerLog("Reconnect(manual)", 0))
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        scenario.close()
        // Closing destroys the activity, which must release the player, as the Release line under
        // ExoPlayerImpl shows.
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerImpl").any { it.msg.startsWith("Release") })
    }
}

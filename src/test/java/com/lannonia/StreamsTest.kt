package com.lannonia

import androidx.lifecycle.Lifecycle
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
    private val port = Streams.freePort()

    private val relisten = AtomicBoolean()

    @After
    fun stopPeers() {
        synchronized(peers) { relisten.set(false) }
        peers.forEach { it.destroy(); it.waitFor() }
    }

    private fun peer(process: Process) = process.also { peers += it }

    private fun assertPlaysVideo(url: String, asExtra: Boolean = false) = Streams.launch(url, asExtra).use {
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        assertTrue(DeviceCodecs.videoUnits.get() > 0)
    }

    @Test
    fun srtStreamGetsTheLatencyAndItsStreamId() {
        peer(Streams.ffmpegPeer("ts", "mpegts", "srt://127.0.0.1:$port?mode=listener"))
        assertPlaysVideo("srt://127.0.0.1:$port?latency=500&streamid=cam1")
        val caller = ShadowLog.getLogsForTag("srt-live-transmit").map { it.msg }
        assertTrue(caller.contains("\tlatency = '120'"))
        assertTrue(caller.contains("\tstreamid = 'cam1'"))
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
        peer(ProcessBuilder("/usr/bin/python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", file.parent, "$port").start())
        assertPlaysVideo("http://127.0.0.1:$port/${file.name}", asExtra = true)
    }

    /** ffmpeg's RTMP listener serves one client, so it listens again each time the player left, until stopPeers. */
    private fun rtmpPeerThatRelistens(url: String) {
        relisten.set(true)
        thread {
            while (true) {
                val listener = synchronized(peers) { if (relisten.get()) peer(Streams.ffmpegPeer("flv", "flv", "-listen", "1", url)) else null }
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
            stopPeers()
            assertTrue(Streams.awaitPlayerLog("Reconnect("))
            ShadowLog.clear()
            rtmpPeerThatRelistens(url)
            assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        }
    }

    @Test
    fun stopsInTheBackgroundResumesInTheForegroundAndReleases() {
        val scenario = Streams.launch(Streams.sample("mp4").toURI().toString())
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        ShadowLog.clear()
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(Streams.awaitPlayerLog("Reconnect(", 3))
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: IDLE", 0))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(Streams.awaitPlayerLog("Reconnect(manual)", 0))
        assertTrue(Streams.awaitPlayerLog("PlaybackStateChanged: READY"))
        scenario.close()
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerImpl").any { it.msg.startsWith("Release") })
    }
}

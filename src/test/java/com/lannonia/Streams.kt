package com.lannonia

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import org.robolectric.shadows.ShadowLog

/** Samples, local stream peers on 127.0.0.1 (Debian's ffmpeg and GStreamer) and the app's launch, for the tests. */
object Streams {
    private val dir: File by lazy { Files.createTempDirectory("streams").toFile().apply { deleteOnExit() } }

    /** A 10-second H.264 + AAC sample, 160x120, in the container that [ext] names. */
    fun sample(ext: String): File = File(dir, "sample.$ext").apply {
        if (!exists()) {
            val ffmpeg = ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "10", "-c:v", "libx264", "-preset", "ultrafast", "-g", "15",
                "-pix_fmt", "yuv420p", "-c:a", "aac", path).inheritIO().start()
            check(ffmpeg.waitFor() == 0) { "ffmpeg could not make $path" }
        }
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A peer that sends the sample in a loop, as a live stream, to [url] with ffmpeg's output [format]. */
    fun ffmpegPeer(ext: String, format: String, vararg url: String): Process =
        start("ffmpeg", "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", sample(ext).path, "-c", "copy", "-f", format, *url)

    fun rtspPeer(port: Int): Process = start("/usr/bin/python3", "-c", """
import gi
gi.require_version('Gst', '1.0'); gi.require_version('GstRtspServer', '1.0')
from gi.repository import Gst, GstRtspServer, GLib
Gst.init(None)
server = GstRtspServer.RTSPServer(address='127.0.0.1', service='$port')
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch('( filesrc location=${sample("ts").path} ! tsdemux ! h264parse ! rtph264pay name=pay0 pt=96 config-interval=1 )')
factory.set_shared(False)
server.get_mount_points().add_factory('/live', factory)
server.attach(None)
GLib.MainLoop().run()
""")

    /** An HTTP server for [file]'s folder that answers each request after [delaySeconds], as a slow server does. */
    fun httpPeer(port: Int, file: File, delaySeconds: Int = 0): Process = start("/usr/bin/python3", "-c", """
import functools, http.server, time
class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        time.sleep($delaySeconds)
        super().do_GET()
http.server.ThreadingHTTPServer(('127.0.0.1', $port), functools.partial(Handler, directory='${file.parent}')).serve_forever()
""")

    private fun start(vararg command: String): Process =
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "peers.log"))).start()

    /** MainActivity launched as a user or another app does, with [url] as the intent's data or its "url" extra. */
    fun launch(url: String?, asExtra: Boolean = false): ActivityScenario<MainActivity> {
        DeviceCodecs.register()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (asExtra) intent.putExtra("url", url) else url?.let { intent.data = Uri.parse(it) }
        return ActivityScenario.launch(intent)
    }

    /** Runs the app in real time until the player logs [text], at most [seconds]; whether it did. */
    fun awaitPlayerLog(text: String, seconds: Long = 30): Boolean {
        val logged = { ShadowLog.getLogsForTag("ExoPlayer").any { it.msg.contains(text) } }
        AppHost.runFor(Duration.ofSeconds(seconds), logged)
        return logged()
    }
}

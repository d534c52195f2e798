/*
 * Stand-in for io.antmedia:rtmp-client's RtmpClient, whose native library is built for Android
 * only: it plays an RTMP stream through Debian's rtmpdump, which writes the stream as FLV to its
 * standard output.
 */
package io.antmedia.rtmp_client

import java.io.IOException
import stubs.ProcessStream

class RtmpClient {
    private var stream: ProcessStream? = null

    /** Fails when the stream cannot be had. Only playing is stood in for, not publishing. */
    fun open(url: String, isPublishMode: Boolean) {
        if (isPublishMode) throw IOException("publishing is not supported")
        val started = ProcessStream("rtmpdump", listOf("rtmpdump", "-q", "--live", "-r", url, "-o", "-"))
        if (!started.awaitOutput(OPEN_TIMEOUT_MS)) {
            started.close()
            throw IOException("RTMP stream not available: $url")
        }
        stream = started
    }

    /** Blocks until data comes; RTMP_READ_DONE once the stream ended. */
    fun read(data: ByteArray, offset: Int, size: Int): Int {
        val from = stream ?: throw IOException("RTMP client not open")
        val n = from.read(data, offset, size)
        return if (n < 0) RTMP_READ_DONE else n
    }

    fun close() {
        stream?.close()
        stream = null
    }

    companion object {
        const val RTMP_READ_DONE = -1
        private const val OPEN_TIMEOUT_MS = 10_000L
    }
}

/*
 * Stand-in for srtdroid's SrtSocket (srtdroid is not served): an SRT caller made of Debian's
 * srt-live-transmit, which connects to host:port with the options set on this socket as its URI
 * query and writes the stream's payload to its standard output.
 */
package io.github.thibaultbee.srtdroid.core.models

import io.github.thibaultbee.srtdroid.core.enums.SockOpt
import io.github.thibaultbee.srtdroid.core.enums.Transtype
import java.io.IOException
import java.net.URLEncoder
import stubs.ProcessStream

class SrtSocket {
    private val options = LinkedHashMap<SockOpt, Any>()
    private var stream: ProcessStream? = null

    fun setSockFlag(opt: SockOpt, value: Any) {
        options[opt] = value
    }

    fun connect(address: String, port: Int) {
        val query = options.entries.filter { it.key.queryName != null }.joinToString("") { (opt, value) ->
            val text = when (value) {
                is Transtype -> value.queryValue
                else -> value.toString()
            }
            "&${opt.queryName}=${URLEncoder.encode(text, "UTF-8")}"
        }
        val uri = "srt://$address:$port?mode=caller$query"
        val started = ProcessStream("srt-live-transmit", listOf("srt-live-transmit", "-v", "-a:no", uri, "file://con"))
        if (!started.awaitMessage("connected", CONNECT_TIMEOUT_MS)) {
            started.close()
            throw IOException("SRT connection to $address:$port failed")
        }
        stream = started
    }

    /** Up to [size] bytes; empty when nothing came within RCVTIMEO. */
    fun recv(size: Int): ByteArray {
        val from = stream ?: throw IOException("SRT socket not connected")
        val timeout = (options[SockOpt.RCVTIMEO] as? Int)?.toLong() ?: Long.MAX_VALUE
        if (!from.awaitOutput(timeout)) {
            if (from.ended) throw IOException("SRT connection lost")
            return ByteArray(0)
        }
        val buffer = ByteArray(size)
        val n = from.read(buffer, 0, minOf(size, from.available()))
        return if (n > 0) buffer.copyOf(n) else ByteArray(0)
    }

    fun close() {
        stream?.close()
        stream = null
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000L
    }
}

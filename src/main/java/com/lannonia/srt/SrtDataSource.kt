package com.lannonia.srt

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.InputStream
import java.nio.Buffer
import kotlin.math.min

/**
 * Custom Media3 DataSource for SRT using srtdroid.
 *
 * This implementation uses reflection to avoid hard symbol coupling and to tolerate
 * minor API changes across srtdroid versions. It attempts the following class names:
 *  - io.github.thibaultbee.srtdroid.core.Srt / com.github.thibaultbee.srtdroid.core.Srt
 *  - io.github.thibaultbee.srtdroid.core.models.SrtSocket / com.github.thibaultbee.srtdroid.core.models.SrtSocket
 *  - For options enums: io.github.thibaultbee.srtdroid.core.enums.SockOpt / Transtype (or older packages .models. / .enums.)
 *
 * Expected methods (best-effort):
 *  - Srt.startUp()
 *  - SrtSocket.connect(host: String, port: Int)
 *  - SrtSocket.setSockFlag(opt: SockOpt, value: Any)
 *  - SrtSocket.recv(...)
 *  - SrtSocket.close()
 *
 * Options handled: TRANSTYPE, PAYLOADSIZE, PASSPHRASE, PBKEYLEN, LATENCY.
 * Supports SRT query parameters: passphrase, pbkeylen, latency, transtype (values: live|file, ignored),
 * streamid.
 *
 * Logcat tag: SrtDataSource
 *
 * If reflection fails, throws DataSourceException.
 */
@UnstableApi
class SrtDataSource : BaseDataSource(/* isNetwork = */ true) {

    @Volatile
    private var opened = false

    private lateinit var currentUri: Uri

    // Reflection-held objects
    private var socket: Any? = null

    // Parsed/options
    private var host: String = ""
    private var port: Int = -1
    private var passPhrase: String? = null
    private var pbKeyLen: Int? = null
    private var latencyMs: Int? = null
    private var transtypeLive: Boolean = true // true=live, false=file
    private var streamId: String? = null
    private var tlpktdrop: Boolean = true

    // Read buffering
    private var leftover: ByteArray? = null
    /**
     * While leftoverCount > 0, leftoverPos + leftoverCount equals the leftover array's size.
     */
    private var leftoverPos: Int = 0
    private var leftoverCount: Int = 0

    companion object {
        private const val PAYLOAD_SIZE = 1316 // typical TS packets multiple of 188
        private const val RCVBUF_BYTES = 4 * 1024 * 1024
    }

    /** Thrown when we cannot initialize or use srtdroid via reflection. */
    class DataSourceException(message: String, cause: Throwable? = null) : Exception(message, cause)

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)

        currentUri = dataSpec.uri
        // Query parameters are left out of the log since they may carry the passphrase
        Log.i("SrtDataSource", "open uri=${currentUri.buildUpon().clearQuery().build()}")

        val uri = currentUri
        host = uri.host ?: ""
        port = when {
            uri.port >= 0 -> uri.port
            // When the URI has no explicit port, the text after the last ':' in the path is used
            // if it parses as an Int, so a path of "/live:9000" gives port 9000.
            uri.path?.substringAfterLast(":")?.toIntOrNull() != null -> uri.path!!.substringAfterLast(":").toInt()
            else -> -1
        }
        passPhrase = uri.getQueryParameter("passphrase")
        pbKeyLen = uri.getQueryParameter("pbkeylen")?.toIntOrNull()
        latencyMs = uri.getQueryParameter("latency")?.toIntOrNull()
        /**
         * An absent transtype counts as live; any value other than "live" (case-insensitive)
         * counts as file.
         */
        transtypeLive = (uri.getQueryParameter("transtype")?.lowercase()?.let { it == "live" } ?: true)
        streamId = uri.getQueryParameter("streamid")
        /**
         * An absent value, or 1/on/yes/true, enables packet drop; 0/off/no/false and any
         * unrecognised value disable it.
         */
        tlpktdrop = when (uri.getQueryParameter("tlpktdrop")?.lowercase()) {
            "0", "off", "no", "false" -> false
            "1", "on", "yes", "true", null -> true
            else -> false
        }

        /**
         * Port -1 (not found) and 0 are both rejected. This check sits outside the try, so it
         * throws without the "SRT open failure" wrapping and without the error log.
         */
        if (host.isEmpty() || port <= 0) {
            throw DataSourceException("Invalid SRT URI: host/port missing: $uri")
        }

        try {
            // Initialize Srt.startUp() via reflection to tolerate class moves/renames
            runCatching {
                val srtCandidates = listOf(
                    "io.github.thibaultbee.srtdroid.core.Srt",
                    "com.github.thibaultbee.srtdroid.core.Srt",
                    "io.github.thibaultbee.srtdroid.Srt",
                    "com.github.thibaultbee.srtdroid.Srt",
                )
                // Candidates are tried in list order and the first class that loads wins.
                val srtClz = srtCandidates.mapNotNull { name ->
                    runCatching { Class.forName(name) }.getOrNull()
                }.firstOrNull()
                srtClz?.let { clz ->
                    val instance = clz.getDeclaredConstructor().newInstance()
                    val startUp = clz.getMethod("startUp")
                    startUp.invoke(instance)
                }
            }

            val socketCandidates = listOf(
                "io.github.thibaultbee.srtdroid.core.models.SrtSocket",
                "com.github.thibaultbee.srtdroid.core.models.SrtSocket",
                "io.github.thibaultbee.srtdroid.models.Socket",
                "com.github.thibaultbee.srtdroid.models.Socket",
            )
            // Unlike start-up, a missing socket class is fatal; the catch below rewraps this
            // exception.
            val socketClz = socketCandidates.mapNotNull { name ->
                runCatching { Class.forName(name) }.getOrNull()
            }.firstOrNull() ?: throw DataSourceException("srtdroid Socket class not found on classpath")

            val sock = socketClz.getDeclaredConstructor().newInstance()

            // Resolve option enums if available and apply them
            runCatching {
                // SockOpt enum
                val sockOptCandidates = listOf(
                    "io.github.thibaultbee.srtdroid.core.enums.SockOpt",
                    "com.github.thibaultbee.srtdroid.core.enums.SockOpt",
                    "io.github.thibaultbee.srtdroid.enums.SockOpt",
                    "io.github.thibaultbee.srtdroid.models.SockOpt",
                    "com.github.thibaultbee.srtdroid.enums.SockOpt",
                    "com.github.thibaultbee.srtdroid.models.SockOpt",
                )
                val sockOptClz = sockOptCandidates.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }.firstOrNull()
                val transtypeClz = listOf(
                    "io.github.thibaultbee.srtdroid.core.enums.Transtype",
                    "com.github.thibaultbee.srtdroid.core.enums.Transtype",
                    "io.github.thibaultbee.srtdroid.enums.Transtype",
                    "io.github.thibaultbee.srtdroid.models.Transtype",
                    "com.github.thibaultbee.srtdroid.enums.Transtype",
                    "com.github.thibaultbee.srtdroid.models.Transtype",
                ).mapNotNull { runCatching { Class.forName(it) }.getOrNull() }.firstOrNull()

                // TRANSTYPE, PAYLOADSIZE, PASSPHRASE, PBKEYLEN and LATENCY are not individually
                // guarded. If one of them fails, every later option in this block is skipped
                // silently, yet connect still runs.
                if (sockOptClz != null) {
                    // Helper to invoke setSockFlag(opt, value)
                    val setSockFlag = socketClz.getMethod("setSockFlag", sockOptClz, Any::class.java)

                    // TRANSTYPE = LIVE
                    if (transtypeClz != null) {
                        val sockOptTranstype = sockOptClz.getField("TRANSTYPE").get(null)
                        val transtypeValue = transtypeClz.getField("LIVE").get(null)
                        setSockFlag.invoke(sock, sockOptTranstype, transtypeValue)
                    }

                    // PAYLOADSIZE (MPEG-TS chunk size)
                    run {
                        val opt = sockOptClz.getField("PAYLOADSIZE").get(null)
                        setSockFlag.invoke(sock, opt, PAYLOAD_SIZE)
                    }

                    // PASSPHRASE if provided
                    passPhrase?.let {
                        val opt = sockOptClz.getField("PASSPHRASE").get(null)
                        setSockFlag.invoke(sock, opt, it)
                    }
                    // PBKEYLEN if provided
                    pbKeyLen?.let {
                        val opt = sockOptClz.getField("PBKEYLEN").get(null)
                        setSockFlag.invoke(sock, opt, it)
                    }
                    // LATENCY if provided
                    latencyMs?.let {
                        val opt = sockOptClz.getField("LATENCY").get(null)
                        setSockFlag.invoke(sock, opt, it)
                    }

                    // TSBPD=true (timestamp-based packet delivery)
                    runCatching {
                        val opt = sockOptClz.getField("TSBPD").get(null)
                        setSockFlag.invoke(sock, opt, true)
                        Log.i("SrtDataSource", "Enabled TSBPD=true")
                    }

                    // TLPKTDROP (drop too-late packets)
                    runCatching {
                        val opt = sockOptClz.getField("TLPKTDROP").get(null)
                        setSockFlag.invoke(sock, opt, tlpktdrop)
                        Log.i("SrtDataSource", "Applied TLPKTDROP=${tlpktdrop}")
                    }

                    // RCVBUF: increase receive buffer
                    runCatching {
                        val opt = sockOptClz.getField("RCVBUF").get(null)
                        setSockFlag.invoke(sock, opt, RCVBUF_BYTES)
                    }

                    // RCVTIMEO: small timeout to avoid long blocking reads
                    runCatching {
                        val opt = sockOptClz.getField("RCVTIMEO").get(null)
                        // A short receive timeout lets a blocked recv return, so the read loop can
                        // see that opened became false.
                        setSockFlag.invoke(sock, opt, 50)
                    }

                    // STREAMID if provided and supported
                    streamId?.let { sid ->
                        runCatching {
                            val opt = sockOptClz.getField("STREAMID").get(null)
                            setSockFlag.invoke(sock, opt, sid)
                            Log.i("SrtDataSource", "Applied STREAMID=${sid}")
                        }.onFailure { t ->
                            Log.w("SrtDataSource", "STREAMID sockopt not available in srtdroid", t)
                        }
                    }
                }
            }

            // Connect using host/port
            val conn = socketClz.getMethod("connect", String::class.java, Int::class.java)
            // A socket that could not connect is closed here, as close() never sees it.
            try { conn.invoke(sock, host, port) } catch (t: Throwable) {
                runCatching { socketClz.getMethod("close").invoke(sock) }
                throw t
            }

            // Socket and opened are set only after connect succeeds. After a failed open, close()
            // does nothing and transferEnded is never paired with transferStarted.
            socket = sock
            opened = true
            transferStarted(dataSpec)
            // A live SRT stream has no known length.
            return C.LENGTH_UNSET.toLong()

        } catch (t: Throwable) {
            // The query is cleared so the passphrase never reaches logcat.
            Log.e("SrtDataSource", "Failed to open SRT socket for ${currentUri.buildUpon().clearQuery().build()}", t)
            throw DataSourceException("SRT open failure: ${t.message}", t)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!opened) return C.RESULT_END_OF_INPUT
        if (length == 0) return 0

        // Serve leftover if any
        if (leftoverCount > 0) {
            val toCopy = min(length, leftoverCount)
            System.arraycopy(leftover ?: ByteArray(0), leftoverPos, buffer, offset, toCopy)
            leftoverPos += toCopy
            leftoverCount -= toCopy
            if (leftoverCount == 0) {
                leftover = null
                leftoverPos = 0
            }
            if (toCopy > 0) bytesTransferred(toCopy)
            return toCopy
        }

        val sock = socket ?: return C.RESULT_END_OF_INPUT
        val sockClz = sock::class.java

        // Prefer the socket's InputStream if available
        val maybeStream = runCatching { sockClz.getMethod("getInputStream").invoke(sock) as InputStream }.getOrNull()

        val tmp = ByteArray(PAYLOAD_SIZE)
        var read = 0
        // Retry until data arrives; avoid busy spin if no data flowing. A negative count (the stream
        // ended, or no receive call worked) ends the loop.
        while (opened && read == 0) {
            read = if (maybeStream != null) {
                // Stream exceptions are passed on to the caller.
                try { maybeStream.read(tmp) } catch (t: Throwable) {
                    Log.w("SrtDataSource", "SRT recv error: ${t.message}")
                    throw java.io.IOException("SRT recv failed", t)
                }
            } else {
                // recv may return Pair<Int, ByteArray>, ByteArray or Int depending on the version
                runCatching {
                    val result = sockClz.getMethod("recv", Int::class.java).invoke(sock, PAYLOAD_SIZE)
                    when (result) {
                        is Pair<*, *> -> {
                            val (usedAny, arrAny) = result
                            val arr = arrAny as? ByteArray
                            val used = when (usedAny) {
                                is Int -> usedAny
                                else -> arr?.size ?: -1
                            }
                            if (arr != null && used > 0) {
                                System.arraycopy(arr, 0, tmp, 0, used)
                            }
                            used
                        }
                        is ByteArray -> {
                            val n = result.size
                            System.arraycopy(result, 0, tmp, 0, n)
                            n
                        }
                        is Int -> result
                        else -> -1
                    }
                }.getOrElse {
                    // fallback to recv(ByteArray[, count]) or recv(ByteBuffer)
                    runCatching {
                        sockClz.getMethod("recv", ByteArray::class.java).invoke(sock, tmp) as Int
                    }.getOrElse {
                        runCatching {
                            sockClz.getMethod("recv", ByteArray::class.java, Int::class.java)
                                .invoke(sock, tmp, PAYLOAD_SIZE) as Int
                        }.getOrElse {
                            // Try ByteBuffer.recv(bb)
                            runCatching {
                                val bb = java.nio.ByteBuffer.allocate(PAYLOAD_SIZE)
                                val res = sockClz.getMethod("recv", java.nio.ByteBuffer::class.java)
                                    .invoke(sock, bb)
                                // The count is the Int result, the returned buffer's limit, or the
                                // position of the buffer passed in.
                                val got = when (res) {
                                    is Int -> res
                                    is java.nio.ByteBuffer -> res.limit()
                                    else -> bb.position()
                                }
                                if (got > 0) {
                                    (bb as Buffer).flip()
                                    bb.get(tmp, 0, got)
                                }
                                got
                            }.getOrElse {
                                -1
                            }
                        }
                    }
                }
            }
            if (read == 0) {
                // brief sleep to prevent tight spinning when no packets are ready
                try { Thread.sleep(5) } catch (_: InterruptedException) {}
            }
        }

        // Data received just as close() ran is dropped; a negative count is the end of input.
        if (!opened || read < 0) return C.RESULT_END_OF_INPUT

        // Copy to caller; stash leftover
        val toCopy = minOf(read, length)
        System.arraycopy(tmp, 0, buffer, offset, toCopy)
        if (read > toCopy) {
            val remain = read - toCopy
            leftover = ByteArray(remain)
            System.arraycopy(tmp, toCopy, leftover!!, 0, remain)
            leftoverPos = 0
            leftoverCount = remain
        }
        if (toCopy > 0) {
            bytesTransferred(toCopy)
        }
        return toCopy
    }

    override fun getUri(): Uri? = if (::currentUri.isInitialized) currentUri else null

    override fun close() {
        // Only a successful open makes close() act, and a second call returns immediately.
        if (!opened) return
        opened = false
        // Bytes left from this session must not be served after a reopen.
        leftover = null
        leftoverPos = 0
        leftoverCount = 0
        // Errors from close are swallowed, and socket is cleared only if close did not throw.
        runCatching {
            val sock = socket
            if (sock != null) {
                val closeMethod = sock.javaClass.getMethod("close")
                closeMethod.invoke(sock)
            }
            socket = null
        }
        transferEnded()
    }

    /** DataSource.Factory implementation for Media3 */
    class Factory : DataSource.Factory {
        /**
         * Each data source gets its own instance, so no socket or buffer state is shared.
         */
        override fun createDataSource(): DataSource = SrtDataSource()
    }
}

/*
 * Stand-in helper, not a library's class: starts one of Debian's stream tools and hands on what it
 * writes to its standard output. The stand-ins in stubs/ read their streams through it.
 */
package stubs

import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessStream(private val tag: String, command: List<String>) {
    private val process = ProcessBuilder(command).start()
    private val output = process.inputStream
    private val errorLines = LinkedBlockingQueue<String>()

    init {
        // The tool's messages are logged, and kept for awaitMessage, so its pipe never fills.
        thread(isDaemon = true, name = "$tag-stderr") {
            runCatching {
                process.errorStream.bufferedReader().forEachLine {
                    Log.d(tag, it)
                    errorLines.put(it)
                }
            }
            errorLines.put(END)
        }
    }

    /** Waits for a message of the tool's that contains [text]; false when it ended or time ran out. */
    fun awaitMessage(text: String, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val line = errorLines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            if (line == null || line === END) return false
            if (line.contains(text)) return true
        }
    }

    /** Waits until output is there to read; false when the tool ended first or time ran out. */
    fun awaitOutput(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (available() > 0) return true
            if (!process.isAlive) return available() > 0
            Thread.sleep(5)
        }
        return false
    }

    /** Reads what is there, blocking until something is; -1 when the tool's output ended. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int = try {
        output.read(buffer, offset, length)
    } catch (e: IOException) {
        if (process.isAlive) throw e else -1
    }

    /** True once the tool has exited and all that it wrote was read. */
    val ended: Boolean get() = !process.isAlive && available() == 0

    fun available(): Int = try { output.available() } catch (_: IOException) { 0 }

    fun close() {
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    private companion object {
        val END = String()
    }
}

/*
 * Stand-in for srtdroid's Srt (srtdroid is not served): SRT here is Debian's srt-live-transmit
 * (package srt-tools), which SrtSocket starts for each connection, so start-up only finds it.
 */
package io.github.thibaultbee.srtdroid.core

import java.io.File

class Srt {
    fun startUp(): Int =
        if (System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "srt-live-transmit").canExecute() }) 0 else -1
}

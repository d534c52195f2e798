/*
 * Stand-in for srtdroid's Transtype (srtdroid is not served), with srt-live-transmit's word for it.
 */
package io.github.thibaultbee.srtdroid.core.enums

enum class Transtype(val queryValue: String) {
    LIVE("live"),
}

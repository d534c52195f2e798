/*
 * Stand-in for srtdroid's SockOpt (srtdroid is not served): the options that SrtDataSource sets,
 * each with the name that srt-live-transmit takes in its URI query (null: kept by the socket).
 */
package io.github.thibaultbee.srtdroid.core.enums

enum class SockOpt(val queryName: String?) {
    TRANSTYPE("transtype"),
    PAYLOADSIZE("payloadsize"),
    PASSPHRASE("passphrase"),
    PBKEYLEN("pbkeylen"),
    LATENCY("latency"),
    TSBPD("tsbpdmode"),
    TLPKTDROP("tlpktdrop"),
    RCVBUF("rcvbuf"),
    RCVTIMEO(null),
    STREAMID("streamid"),
}

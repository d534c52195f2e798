/*
 * Wraps a low-latency Media3 ExoPlayer for live streams, choosing a media source by URL scheme
 * (SRT, RTMP, RTSP, or a default item) and restarting playback itself when it stalls or fails.
 * attachSurface installs a listener whose state callbacks drive three timers on one main-thread
 * Handler: a one-shot buffering stall check, a repeating render watch that compares rendered frame
 * counts, and a reconnect cycle with backoff. The shared isRestarting flag marks a restart in
 * flight; tryReconnect and forceReconnect set it and READY clears it, and while it is set, state
 * changes and errors start no further reconnects. Reconnects reuse the URL and latency from the
 * last play call, so play must run first.
 */
package com.lannonia.player

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import com.lannonia.rtmp.RtmpDataSource
import com.lannonia.srt.SrtDataSource
import java.util.Locale

class ExoPlayerPlayer(private val context: Context) {
    private var listener: Player.Listener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var lastUrl: String? = null
    private var lastLatencyMs: Int = 0
    /**
     * Backoff delay for the repeating retry; it doubles before each repost and cancelReconnect
     * resets it to 500, so the first repeat after the 1 s run waits 1 s.
     */
    private var reconnectDelayMs = 500L
    private val maxReconnectDelayMs = 30_000L
    private var reconnectRunnable: Runnable? = null
    /**
     * Token passed to postAtTime so cancelReconnect can remove the one-off 200 ms and 500 ms
     * retries with removeCallbacksAndMessages.
     */
    private val reconnectToken = Any()
    private var autoReconnectEnabled = true
    /**
     * Guesses an emulator from substrings of the lowercased fingerprint, model, hardware and
     * manufacturer; any exception while reading them yields false. Only the SRT branch uses the
     * result, where it sets forceAvc.
     */
    private fun isEmulator(): Boolean {
        return try {
            val fp = Build.FINGERPRINT.lowercase(Locale.ROOT)
            val model = Build.MODEL.lowercase(Locale.ROOT)
            val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
            val manu = Build.MANUFACTURER.lowercase(Locale.ROOT)
            fp.contains("generic") || fp.contains("emulator") || model.contains("emulator") || model.contains("sdk") || hardware.contains("ranchu") || hardware.contains("goldfish") || manu.contains("genymotion")
        } catch (_: Throwable) { false }
    }

    @OptIn(UnstableApi::class)
    private val exoPlayer: ExoPlayer = run {
        // Buffers are kept very small for low latency: 150 ms minimum, 300 ms maximum, 80 ms
        // needed to start playback and 120 ms to resume after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(150, 300, 80, 120)
            .build()

        // Float audio output is off and decoder fallback is on, so if the preferred decoder fails
        // to initialize, another one may be tried.
        val renderersFactory = CustomRenderersFactory(context)
            .setEnableAudioFloatOutput(false)
            .setEnableDecoderFallback(true)

        ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .build()
    }.apply {
        // The second argument true makes the player handle audio focus itself.
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
    }

    /**
     * Routes video to the view, scaled to fit, and installs the listener that drives the watchdogs
     * and reconnects; without this call no timer or automatic reconnect ever starts. Video size
     * changes are forwarded as width and height.
     */
    fun attachSurface(surfaceView: SurfaceView, onVideoSize: (Int, Int) -> Unit) {
        exoPlayer.setVideoSurfaceView(surfaceView)
        exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                onVideoSize(videoSize.width, videoSize.height)
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                val state = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> playbackState.toString()
                }
                Log.i("ExoPlayer", "PlaybackStateChanged: ${state}, playWhenReady=${exoPlayer.playWhenReady}")
                // BUFFERING starts the stall check and pauses the render watch. READY clears the
                // restart state and starts the render watch. IDLE or ENDED stops both watchdogs
                // and retries unless a restart is already underway.
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // Only the first BUFFERING report since the last cancelStallCheck records
                        // a start time, so a repeated report does not push the deadline back.
                        if (stallCheckRunnable == null && !isRestarting) {
                            bufferingStartMs = System.currentTimeMillis()
                            scheduleStallCheck()
                        }
                        cancelRenderWatch()
                    }
                    Player.STATE_READY -> {
                        // Reaching READY ends a reconnect cycle: clearing isRestarting re-arms
                        // these callbacks, and cancelReconnect drops pending retries and resets
                        // the backoff.
                        isRestarting = false
                        cancelStallCheck()
                        cancelReconnect()
                        scheduleRenderWatch()
                    }
                    Player.STATE_ENDED, Player.STATE_IDLE -> {
                        cancelStallCheck()
                        cancelRenderWatch()
                        if (!isRestarting) scheduleReconnect("state=${state}")
                    }
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                val causeName = error.cause?.javaClass?.name.orEmpty()
                // The escaped dollar sign matches the binary name of the exception class nested in
                // AudioSink.
                if (causeName.contains("AudioSink\$UnexpectedDiscontinuityException")) {
                    // Attempt quick in-place recovery by seeking to current position and resuming
                    try {
                        exoPlayer.seekTo(exoPlayer.currentPosition)
                        exoPlayer.play()
                    } catch (_: Throwable) {}
                }
                cancelStallCheck()
                // After an error the player also reports IDLE. Once a URL has been played,
                // whichever callback runs first calls tryReconnect, which sets isRestarting at
                // once, so the second finds it set and adds no second cycle.
                if (!isRestarting) scheduleReconnect("error=${error.errorCodeName}")
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {}

            override fun onTracksChanged(tracks: Tracks) {
                // Inspect tracks and warn if only audio is present
                try {
                    var hasVideo = false
                    var hasAudio = false
                    // A group counts only if it holds at least one track; an audio-only result is
                    // only logged.
                    for (i in 0 until tracks.groups.size) {
                        val group = tracks.groups[i]
                        val type = group.type
                        for (j in 0 until group.length) {
                            when (type) {
                                C.TRACK_TYPE_VIDEO -> hasVideo = true
                                C.TRACK_TYPE_AUDIO -> hasAudio = true
                            }
                        }
                    }
                    if (hasAudio && !hasVideo) {
                        Log.w("ExoPlayer", "WARNING: Only audio detected, no video tracks found!")
                    }
                } catch (t: Throwable) {
                    Log.e("ExoPlayer", "TracksChanged analysis failed: ${t.message}")
                }
            }
            override fun onRenderedFirstFrame() {}
        }
        exoPlayer.addListener(listener!!)
    }

    /**
     * Removes the listener stored by attachSurface and clears the surface; any exception is
     * ignored.
     */
    fun detachSurface() {
        try {
            listener?.let { exoPlayer.removeListener(it) }
            listener = null
            exoPlayer.clearVideoSurface()
        } catch (_: Throwable) {}
    }

    /**
     * Stores the URL and latency for reconnects, resets the stall timeouts, then picks a source by
     * the lowercased scheme; every branch replaces the player's media, prepares it and starts it.
     * tryReconnect calls this again, so everything set here applies to each retry as well.
     */
    fun play(url: String, latencyMs: Int) {
        autoReconnectEnabled = true
        lastUrl = url
        lastLatencyMs = latencyMs
        // The stall timeouts start from their defaults; only the RTSP branch raises them.
        bufferingTimeoutMs = 1_500L
        renderTimeoutMs = 2_000L
        val lower = url.lowercase(Locale.ROOT)
        val isRtsp = lower.startsWith("rtsp://")
        val isRtmp = lower.startsWith("rtmp://") || lower.startsWith("rtmps://")
        val isSrt = lower.startsWith("srt://")

        when {
            isSrt -> {
                val adjusted = enforceLatency(url, latencyMs)
                val uri = Uri.parse(adjusted)
                val mediaItem = MediaItem.fromUri(uri)
                val srtFactory = SrtDataSource.Factory()
                // Explicit video codec handling (H.264/H.265) + emulator hardware suppression
                val codecHint = uri.getQueryParameter("codec")?.lowercase(Locale.ROOT)
                // codec=h265 (or hevc, hvc1, hev1) sets preferHevc; codec=h264, avc or avc1, or
                // running on an emulator, sets forceAvc. Without a codec hint on a device, both
                // stay false.
                val forceHevc = codecHint in listOf("hevc","h265","hvc1","hev1")
                val suppressHw = codecHint in listOf("avc","h264","avc1") || isEmulator()
                // The only extractor offered is a TS extractor, so the SRT payload must be an MPEG
                // transport stream.
                val extractorsFactory = ExtractorsFactory {
                    arrayOf(
                        TsExtractor(
                            TsExtractor.MODE_MULTI_PMT,
                            TimestampAdjuster(C.TIME_UNSET),
                            CustomTsPayloadReaderFactory(
                                flags = DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
                                preferHevc = forceHevc,
                                forceAvc = suppressHw
                            )
                        )
                    )
                }
                val mediaSource = ProgressiveMediaSource.Factory(srtFactory, extractorsFactory)
                    .createMediaSource(mediaItem)
                exoPlayer.setMediaSource(mediaSource)
                exoPlayer.prepare()
                exoPlayer.play()
            }
            isRtmp -> {
                val mediaItem = MediaItem.fromUri(Uri.parse(url))
                val rtmpFactory = RtmpDataSource.Factory()
                // RTMP data goes through the default extractors, which sniff the container from
                // the stream.
                val extractorsFactory = DefaultExtractorsFactory()
                val mediaSource = ProgressiveMediaSource.Factory(rtmpFactory, extractorsFactory)
                    .createMediaSource(mediaItem)
                exoPlayer.setMediaSource(mediaSource)
                exoPlayer.prepare()
                exoPlayer.play()
            }

            isRtsp -> {
                // Larger stall timeouts for RTSP
                bufferingTimeoutMs = 3500L
                renderTimeoutMs = 3500L
                val uri = Uri.parse(url)
                val mediaItem = MediaItem.fromUri(uri)
                val transport = uri.getQueryParameter("transport")?.lowercase(Locale.ROOT)
                    ?: uri.getQueryParameter("rtspTransport")?.lowercase(Locale.ROOT)
                val mediaSource = RtspMediaSource.Factory()
                // Always use RTP over TCP
                .setForceUseRtpTcp(true)
                .createMediaSource(mediaItem)
                exoPlayer.setMediaSource(mediaSource)
                exoPlayer.prepare()
                exoPlayer.play()
            }
            else -> {
                // Other schemes go through the player's default media source factory, which
                // chooses the source type from the item's URI.
                val media = MediaItem.fromUri(Uri.parse(url))
                exoPlayer.setMediaItem(media)
                exoPlayer.prepare()
                exoPlayer.play()
            }
        }
    }

    // Ensures srt:// URLs include latency param, replacing existing if needed
    private fun enforceLatency(originalUrl: String, latencyMs: Int): String {
        // Without a query, the parameter is appended. With one, empty segments are dropped and
        // only the first latency= part is rewritten; for example, a=1&&latency=200 with 120 gives
        // a=1&latency=120, and a query with no latency part gets it added last.
        if (!originalUrl.contains("?")) return originalUrl + "?latency=$latencyMs"
        val base = originalUrl.substringBefore("?")
        val query = originalUrl.substringAfter("?", "")
        if (query.isEmpty()) return originalUrl + "?latency=$latencyMs"
        val parts = query.split('&').filter{it.isNotEmpty()}.toMutableList()
        var replaced = false
        for (i in parts.indices) {
            if (parts[i].startsWith("latency=")) {
                parts[i] = "latency=$latencyMs"
                replaced = true
                break
            }
        }
        if (!replaced) parts.add("latency=$latencyMs")
        return base + "?" + parts.joinToString("&")
    }

    /**
     * lastUrl is kept, so forceReconnect can restart a stopped stream.
     */
    fun stop() {
        try {
            // Set before exoPlayer.stop() so the resulting IDLE state does not schedule a
            // reconnect. It is cleared afterwards, so a later play() is watched again.
            isRestarting = true
            cancelReconnect()
            cancelStallCheck()
            cancelRenderWatch()
            exoPlayer.stop()
            isRestarting = false
        } catch (_: Throwable) {}
    }

    fun release() {
        try {
            detachSurface()
            // Ends the retries and watchdogs, which would otherwise keep running against the
            // released player.
            stop()
            exoPlayer.release()
        } catch (_: Throwable) {}
    }

    /**
     * Reports the count of video buffers rendered to output, taken from the decoder counters after
     * ensureUpdated syncs them. The count is 0 when no video decoder counters exist, for instance
     * before a video renderer is enabled.
     */
    fun readStats(): PlayerStats {
        val counters = try { exoPlayer.videoDecoderCounters } catch (_: Throwable) { null }
        var renderedFrames = 0
        try {
            counters?.ensureUpdated()
            if (counters != null) renderedFrames = counters.renderedOutputBufferCount
        } catch (_: Throwable) {}
        return PlayerStats(
            displayedPictures = renderedFrames
        )
    }
    /**
     * Starts a retry cycle for the last played URL and does nothing before the first play.
     */
    private fun scheduleReconnect(reason: String) {
        if (!autoReconnectEnabled) return
        val url = lastUrl ?: return
        // Cancel stall check while reconnect cycle active
        cancelStallCheck()
        // Removes a previous repeating retry so a second call does not stack two retry loops.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        // Immediate attempt, then retries after 200ms, 500ms, 1s and then twice as long each time
        tryReconnect(url, reason)
        // Retries until READY: at 0 ms, 200 ms, 500 ms, 1000 ms, then after 1 s, 2 s, 4 s and so on up
        // to maxReconnectDelayMs, so a slow connection gets the time to reach READY. Each attempt
        // stops and re-prepares the player. The early ones carry reconnectToken, so that
        // cancelReconnect removes them too.
        mainHandler.postAtTime({ tryReconnect(url, reason) }, reconnectToken, SystemClock.uptimeMillis() + 200L)
        mainHandler.postAtTime({ tryReconnect(url, reason) }, reconnectToken, SystemClock.uptimeMillis() + 500L)
        val r = object : Runnable {
            override fun run() {
                tryReconnect(url, reason)
                // Example: 500 doubles to 1000 for the run after the 1 s one, then 2000, 4000 and
                // so on, capped at 30000, so retries never space out beyond 30 s.
                reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(maxReconnectDelayMs)
                mainHandler.postDelayed(this, reconnectDelayMs)
            }
        }
        reconnectRunnable = r
        mainHandler.postDelayed(r, 1000L)
    }

    /**
     * Resetting reconnectDelayMs here makes the next cycle start its backoff again at 1 s.
     */
    private fun cancelReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        mainHandler.removeCallbacksAndMessages(reconnectToken)
        reconnectRunnable = null
        reconnectDelayMs = 500L
    }

    /**
     * Restarts the last stream on demand. Setting isRestarting first keeps the IDLE reported by
     * the restart's stop from starting a second cycle.
     */
    fun forceReconnect() {
        if (lastUrl == null) return
        isRestarting = true
        cancelReconnect()
        cancelStallCheck()
        // As a reconnect cycle, a failed manual attempt is retried until READY.
        scheduleReconnect("manual")
    }

    /**
     * Each attempt rebuilds the media source through play, so the timeouts and codec settings are
     * derived again. isRestarting stays set until READY, so BUFFERING during an attempt starts no
     * stall check.
     */
    private fun tryReconnect(url: String, reason: String) {
        try {
            // Suppress playback errors while reconnecting
            isRestarting = true
            Log.w("ExoPlayer", "Reconnect(${reason}): restarting playback")
            exoPlayer.stop()
            // The last played URL, so a stream that the user started during the cycle is the
            // one retried.
            play(lastUrl ?: url, lastLatencyMs)
        } catch (_: Throwable) {}
    }

    // Buffering stall watchdog
    private var bufferingStartMs: Long = -1L
    private var bufferingTimeoutMs: Long = 1_500L // trigger reconnect if buffering > 1.5s
    private var stallCheckRunnable: Runnable? = null
    private var isRestarting = false

    /**
     * One-shot check posted bufferingTimeoutMs after buffering begins. Example: with buffering
     * from 10000 ms and the 1500 ms default, the check at 11500 ms reconnects if the state is
     * still BUFFERING; if READY came first, the check was cancelled, and in any other state it
     * returns without reposting.
     */
    private fun scheduleStallCheck() {
        stallCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            if (isRestarting) return@Runnable
            if (exoPlayer.playbackState != Player.STATE_BUFFERING) return@Runnable
            val start = bufferingStartMs
            val now = System.currentTimeMillis()
            // start > 0 skips the check once cancelStallCheck has reset the start to -1.
            if (start > 0 && now - start >= bufferingTimeoutMs) {
                Log.w("ExoPlayer", "Buffering stall > ${bufferingTimeoutMs}ms, auto reconnect")
                scheduleReconnect("buffering_timeout")
            }
        }
        stallCheckRunnable = runnable
        mainHandler.postDelayed(runnable, bufferingTimeoutMs)
    }

    private fun cancelStallCheck() {
        stallCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        stallCheckRunnable = null
        // -1 marks that no buffering period is in progress.
        bufferingStartMs = -1L
    }

    // Render stall watchdog: ensure frames keep rendering while playing
    private var renderWatchRunnable: Runnable? = null
    private var lastRenderedCount: Int = -1
    private var renderTimeoutMs: Long = 2_000L

    /**
     * Snapshots the rendered count on READY, then every renderTimeoutMs while playing requires it
     * to have grown. Example: a count of 300 at READY that is still 300 two seconds later counts
     * as a stall and reconnects.
     */
    private fun scheduleRenderWatch() {
        cancelRenderWatch()
        lastRenderedCount = try {
            val c = exoPlayer.videoDecoderCounters
            try { c?.ensureUpdated() } catch (_: Throwable) {}
            c?.renderedOutputBufferCount ?: -1
        } catch (_: Throwable) { -1 }
        val r = object : Runnable {
            override fun run() {
                try {
                    if (!isRestarting && exoPlayer.playbackState == Player.STATE_READY) {
                        val playing = try { exoPlayer.isPlaying } catch (_: Throwable) { exoPlayer.playWhenReady }
                        // While paused, the count is not sampled, so the baseline stays at the
                        // last value seen while playing.
                        if (playing) {
                            val c = try { exoPlayer.videoDecoderCounters } catch (_: Throwable) { null }
                            val now = try { c?.ensureUpdated(); c?.renderedOutputBufferCount ?: -1 } catch (_: Throwable) { -1 }
                            // A count of -1, returned when no video decoder counters are
                            // available, skips the comparison, so a stream without video counters
                            // never trips the watch.
                            if (lastRenderedCount >= 0 && now <= lastRenderedCount) {
                                Log.w("ExoPlayer", "Render stall > ${renderTimeoutMs}ms, auto reconnect")
                                scheduleReconnect("render_stall")
                            }
                            lastRenderedCount = now
                        }
                    }
                } catch (_: Throwable) {}
                // Reposts on every tick, including after a stall or an exception, unless
                // cancelRenderWatch ran meanwhile (the stall's reconnect stops the player).
                if (renderWatchRunnable === this) mainHandler.postDelayed(this, renderTimeoutMs)
            }
        }
        renderWatchRunnable = r
        mainHandler.postDelayed(r, renderTimeoutMs)
    }

    private fun cancelRenderWatch() {
        renderWatchRunnable?.let { mainHandler.removeCallbacks(it) }
        renderWatchRunnable = null
        // -1 is the no-baseline value that the stall comparison skips.
        lastRenderedCount = -1
    }
}

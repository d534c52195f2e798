/*
 * Stand-in for media3-exoplayer-rtsp's RtspMediaSource (that module is not served): Debian's ffmpeg
 * is the RTSP client (RTP over TCP when forced) and remuxes the stream to MPEG-TS on its standard
 * output, which a ProgressiveMediaSource plays with the TS extractor.
 */
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor
import stubs.ProcessStream

@UnstableApi
class RtspMediaSource private constructor() {

    class Factory {
        private var forceUseRtpTcp = false

        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = apply { this.forceUseRtpTcp = forceUseRtpTcp }

        /**
         * Unlike media3, whose factory returns an RtspMediaSource, this one returns a
         * ProgressiveMediaSource whose data source starts ffmpeg with the URI and reads its output
         * through a TS extractor only, so RTSP-specific behaviour is not reproduced.
         */
        fun createMediaSource(mediaItem: MediaItem): MediaSource =
            ProgressiveMediaSource.Factory({ FfmpegRtspDataSource(forceUseRtpTcp) }, ExtractorsFactory { arrayOf(TsExtractor()) })
                .createMediaSource(mediaItem)
    }

    private class FfmpegRtspDataSource(private val tcp: Boolean) : BaseDataSource(/* isNetwork = */ true) {
        private var stream: ProcessStream? = null
        private var uri: Uri? = null

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            uri = dataSpec.uri
            val transport = if (tcp) listOf("-rtsp_transport", "tcp") else emptyList()
            stream = ProcessStream("ffmpeg-rtsp", listOf("ffmpeg", "-nostdin", "-loglevel", "error") + transport +
                listOf("-i", dataSpec.uri.toString(), "-c", "copy", "-f", "mpegts", "-"))
            transferStarted(dataSpec)
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            val n = stream?.read(buffer, offset, length) ?: -1
            if (n < 0) return C.RESULT_END_OF_INPUT
            bytesTransferred(n)
            return n
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            val open = stream ?: return
            stream = null
            open.close()
            transferEnded()
        }
    }
}

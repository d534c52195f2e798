package com.lannonia

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's part: an H.264 and an AAC decoder, as a device has them (Robolectric's shadow codecs). */
object DeviceCodecs {
    /** Video access units that the H.264 decoder took in since register(). */
    val videoUnits = AtomicInteger()

    fun register() {
        videoUnits.set(0)
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)
        val avcLevels = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { avcProfile -> CodecProfileLevel().apply { profile = avcProfile; level = CodecProfileLevel.AVCLevel51 } }
        for ((name, format) in listOf("host.avc.decoder" to avc, "host.aac.decoder" to aac)) {
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
            if (format === avc) {
                capabilities.setProfileLevels(avcLevels.toTypedArray()).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build()
            )
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, HostDecoder()))
        }
    }
}

/** Takes in each access unit and gives a picture (its input) or an AAC frame's silence in 16-bit PCM. */
private class HostDecoder : ShadowMediaCodec.CodecConfig.Codec {
    private var pcmFrameBytes = 0

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) pcmFrameBytes = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        if (pcmFrameBytes == 0) DeviceCodecs.videoUnits.incrementAndGet()
        if (pcmFrameBytes == 0) output.put(input) else output.put(ByteArray(pcmFrameBytes))
    }
}

/** The host's part: a SurfaceView whose holder gives a valid Surface, as a device's window does. */
@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    private val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        private val valid = Surface(SurfaceTexture(0))
        override fun getSurface() = valid
        override fun getSurfaceFrame() = Rect(0, 0, 1280, 720)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

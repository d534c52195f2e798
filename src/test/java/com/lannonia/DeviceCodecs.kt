package com.lannonia

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's part: an H.264 and an AAC decoder, as a device has them (Robolectric's shadow codecs). */
object DeviceCodecs {
    fun register() {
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
        if (pcmFrameBytes == 0) output.put(input) else output.put(ByteArray(pcmFrameBytes))
    }
}

/*
 * Wraps the default MPEG-TS payload reader factory to log each elementary stream declared in the
 * PMT and to reinterpret stream type 0x06 as video. Initial readers come straight from the
 * delegate. For every later stream, createPayloadReader picks an effective stream type and then
 * asks the same delegate for the reader. The preferHevc and forceAvc options affect only the 0x06
 * remapping, and forceAvc takes priority.
 */
package com.lannonia.player

import android.util.Log
import android.util.SparseArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.ts.TsPayloadReader
import java.nio.charset.Charset

@UnstableApi
class CustomTsPayloadReaderFactory(private val flags: Int, private val preferHevc: Boolean = false, private val forceAvc: Boolean = false) : TsPayloadReader.Factory {
    /**
     * The delegate receives the caller's flags unchanged, so every stream type that is not
     * remapped here behaves as it does with the stock factory.
     */
    private val delegate = DefaultTsPayloadReaderFactory(flags)

    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> {
        return delegate.createInitialPayloadReaders()
    }

    override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? {
        // DIAGNOSTIC: Log all stream types detected in PMT
        val description = try { String(esInfo.descriptorBytes ?: byteArrayOf(), Charset.forName("ISO-8859-1")) } catch (_: Throwable) { "" }
        Log.i("TsReaderFactory", "Processing stream: type=0x${streamType.toString(16)}, desc='$description'")
        
        var effectiveStreamType = streamType
        // Private stream type 0x06 is always remapped: to HEVC when forceAvc is off and HEVC is hinted or preferred, else to AVC
        if (streamType == 0x06) {
            val desc = try {
                String(esInfo.descriptorBytes ?: byteArrayOf(), Charset.forName("ISO-8859-1")).lowercase()
            } catch (_: Throwable) { "" }
            val hasHevcHint = desc.contains("hevc") || desc.contains("hvc1") || desc.contains("hev1")
            // Examples: a descriptor containing "HEV1" with both options off gives HEVC. No hint
            // with preferHevc on gives HEVC. forceAvc on always gives AVC.
            val useHevc = !forceAvc && (hasHevcHint || preferHevc)
            effectiveStreamType = if (useHevc) TsExtractor.TS_STREAM_TYPE_H265 else TsExtractor.TS_STREAM_TYPE_H264
            Log.i("TsReaderFactory", "PMT private streamType=0x06 remapped to ${if (useHevc) "HEVC(0x24)" else "AVC(0x1b)"} (forceAvc=$forceAvc, preferHevc=$preferHevc, desc='$desc')")
        } else {
            // Map standard stream types to readable names
            val streamTypeName = when (streamType) {
                TsExtractor.TS_STREAM_TYPE_H264 -> "AVC/H.264"
                TsExtractor.TS_STREAM_TYPE_H265 -> "HEVC/H.265"
                0xea -> "VC-1"
                TsExtractor.TS_STREAM_TYPE_AAC_ADTS -> "AAC"
                TsExtractor.TS_STREAM_TYPE_AAC_LATM -> "MPEG-4 Part 3 LATM AAC"
                TsExtractor.TS_STREAM_TYPE_AC3 -> "AC3"
                TsExtractor.TS_STREAM_TYPE_MPA, TsExtractor.TS_STREAM_TYPE_MPA_LSF -> "MP3"
                0x05 -> "ITU-T H.222.0 | ISO/IEC 13818-1 PES packets with private data"
                0x06 -> "PRIVATE_DATA"
                0x10 -> "MPEG-4 Part 2 Visual"
                0x1c -> "MPEG-4 Part 10 AVC (H.264)"
                else -> "Unknown(0x${effectiveStreamType.toString(16)})"
            }
            Log.i("TsReaderFactory", "Standard stream type: 0x${effectiveStreamType.toString(16)} ($streamTypeName)")
            
            // Warn if we see unusual stream types that might be causing issues
            val standardTypes = listOf(
                TsExtractor.TS_STREAM_TYPE_H264, TsExtractor.TS_STREAM_TYPE_H265, TsExtractor.TS_STREAM_TYPE_AAC_ADTS,
                TsExtractor.TS_STREAM_TYPE_MPA, TsExtractor.TS_STREAM_TYPE_MPA_LSF, TsExtractor.TS_STREAM_TYPE_AC3,
                TsExtractor.TS_STREAM_TYPE_AAC_LATM
            )
            if (effectiveStreamType !in standardTypes && description.isNotEmpty()) {
                val descLower = description.lowercase()
                // Video keywords are tested first, so a descriptor that mentions both "avc" and
                // "audio" is reported as video.
                if (descLower.contains("video") || descLower.contains("avc") || descLower.contains("h264") || descLower.contains("hevc") || descLower.contains("h265")) {
                    Log.w("TsReaderFactory", "WARNING: Unknown stream type 0x${effectiveStreamType.toString(16)} looks like VIDEO (desc: $description)")
                } else if (descLower.contains("audio") || descLower.contains("aac") || descLower.contains("mp3") || descLower.contains("ac3")) {
                    Log.w("TsReaderFactory", "WARNING: Unknown stream type 0x${effectiveStreamType.toString(16)} looks like AUDIO (desc: $description)")
                }
            }
        }
        
        // The delegate may return null for a type it does not support. That null is passed back
        // unchanged and is logged as reader=null.
        val reader = delegate.createPayloadReader(effectiveStreamType, esInfo)
        Log.i("TsReaderFactory", "Created reader for type=0x${effectiveStreamType.toString(16)}, reader=${reader?.javaClass?.simpleName ?: "null"}")
        return reader
    }

    private fun looksLikeAvc(esInfo: TsPayloadReader.EsInfo): Boolean {
        val desc = try {
            String(esInfo.descriptorBytes ?: byteArrayOf(), Charset.forName("ISO-8859-1")).lowercase()
        } catch (_: Throwable) { "" }
        return desc.contains("avc") || desc.contains("h264") || desc.contains("avc1")
    }
}

/*
 * Supplies the player with the default factory's renderers and changes only how the audio sink is
 * built.
 */
package com.lannonia.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

@UnstableApi
class CustomRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    
    /**
     * The enableFloatOutput and enableAudioOffload arguments are not read. Every sink is built
     * with float output off and builder defaults for everything else.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOffload: Boolean
    ): AudioSink {
        // Default audio sink with float output always disabled
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(false)
            .build()
    }
}

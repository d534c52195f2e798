/*
 * Plays the entered stream at the chosen latency, after first passing the trimmed address to the
 * remember callback.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class PlayStreamAction(
    private val onRememberUrl: (String) -> Unit,
    private val onPlay: (String, Int) -> Unit,
    private val urlState: MutableState<String>,
    private val latencyState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input calls neither callback.
        if (urlState.value.isNotBlank()) {
            val url = urlState.value.trim()
            // The address is remembered before playback is requested.
            onRememberUrl(url)
            onPlay(url, latencyState.value)
        }
    }
}

/*
 * Passes the trimmed URL to the save callback, skipping blank or whitespace-only input.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class SavePresetAction(
    private val onSavePreset: (String) -> Unit,
    private val urlState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (urlState.value.isNotBlank()) {
            onSavePreset(urlState.value.trim())
        }
    }
}

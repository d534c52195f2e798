/*
 * Flips the flag that shows or hides the preset list on each call.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class TogglePresetAction(
    private val showPresetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPresetState.value = !showPresetState.value
    }
}

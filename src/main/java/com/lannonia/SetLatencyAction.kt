/*
 * Stores a float as integer latency; toInt truncates toward zero, so 120.9 becomes 120.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class SetLatencyAction(
    private val latencyState: MutableState<Int>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        latencyState.value = value.toInt()
    }
}

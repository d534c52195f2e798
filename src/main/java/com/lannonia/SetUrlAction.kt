/*
 * Stores URL field edits untrimmed; play and save trim later.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class SetUrlAction(
    private val urlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        urlState.value = newValue
    }
}

/*
 * Stores each new-address field edit as is; AddAddressAction trims it only on add.
 */
package com.lannonia

import androidx.compose.runtime.MutableState

internal class SetNewUrlAction(
    private val newUrlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        newUrlState.value = newValue
    }
}

/*
 * Removes one fixed address from the repository, then reloads the shown list so the screen matches
 * the stored entries.
 */
package com.lannonia

import androidx.compose.runtime.MutableState
import com.lannonia.data.AddressBookRepository

internal class RemoveAddressAction(
    private val addressRepo: AddressBookRepository,
    private val item: String,
    private val listState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        addressRepo.removeAddress(item)
        listState.value = addressRepo.getAddresses()
    }
}

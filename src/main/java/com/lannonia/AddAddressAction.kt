/*
 * Adds the trimmed input to the repository, reloads the shown list from it and clears the input.
 */
package com.lannonia

import androidx.compose.runtime.MutableState
import com.lannonia.data.AddressBookRepository

internal class AddAddressAction(
    private val addressRepo: AddressBookRepository,
    private val newUrlState: MutableState<String>,
    private val listState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val url = newUrlState.value.trim()
        // Blank input such as "  " is ignored and stays in the field.
        if (url.isNotBlank()) {
            addressRepo.addAddress(url)
            listState.value = addressRepo.getAddresses()
            newUrlState.value = ""
        }
    }
}

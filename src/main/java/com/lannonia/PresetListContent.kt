/*
 * Builds one lazy-list row per preset address, showing the address and a Use button. The class
 * itself is the content lambda handed to a lazy column. Pressing Use copies the address into the
 * shared URL state, passes it to the remember callback and closes the preset list by setting its
 * visibility flag to false. The callback gets the exact preset string, untrimmed.
 */
package com.lannonia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PresetListContent(
    private val presetList: List<String>,
    private val urlState: MutableState<String>,
    private val onRememberUrl: (String) -> Unit,
    private val showPresetState: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // No key is given, so rows are identified by their position in the list.
        lazyColumn.items(presetList) { url ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weight 1f gives the text all the width the button leaves, so a long address
                // wraps instead of pushing the button off the row.
                Text(
                    text = url,
                    modifier = Modifier.weight(1f),
                    color = Color.DarkGray,
                    fontSize = 14.sp
                )
                // The URL state is set before the list is hidden, so the chosen address is already
                // in place when the list closes.
                Button(
                    onClick = {
                        urlState.value = url
                        onRememberUrl(url)
                        showPresetState.value = false
                    },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    content = { Text("Use", fontSize = 12.sp) }
                )
            }
        }
    }
}

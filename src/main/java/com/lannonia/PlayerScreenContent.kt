/*
 * Holds fixed Compose content as lambda values: two Material icons tinted white, plus Text labels
 * with set font sizes, to be handed to composable slots instead of being built inline. Lambdas
 * with a RowScope receiver match slots such as Material Button content. Those typed as plain () ->
 * Unit match slots such as dialog titles or text field labels.
 */
package com.lannonia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * An explicit tint overrides the surrounding content color, so this icon stays white on any
 * background. contentDescription is the text that accessibility services announce.
 */
internal val addressBookIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, contentDescription = "\u5730\u5740\u7c3f", tint = Color.White)
}

internal val addStreamIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "\u6dfb\u52a0\u5730\u5740", tint = Color.White)
}

/**
 * The RowScope receiver means this lambda can only run inside a Row scope, so it cannot fill a
 * plain () -> Unit slot.
 */
internal val playButtonText: @Composable RowScope.() -> Unit = {
    Text("\u5f00\u59cb\u64ad\u653e", fontSize = 14.sp)
}

internal val saveToAddressBookText: @Composable RowScope.() -> Unit = {
    Text("\u4fdd\u5b58\u5230\u5730\u5740\u7c3f", fontSize = 13.sp)
}

internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88", fontSize = 13.sp)
}

/**
 * The titles use 18.sp, which is larger than the 12 to 14.sp used by the labels and button texts
 * in this file.
 */
internal val streamDialogTitle: @Composable () -> Unit = {
    Text("\u6dfb\u52a0\u62c9\u6d41\u5730\u5740", fontSize = 18.sp)
}

internal val urlFieldLabel: @Composable () -> Unit = {
    Text("\u62c9\u6d41\u5730\u5740 (rtmp:// \u6216 srt://)", fontSize = 12.sp)
}

internal val presetsButtonText: @Composable RowScope.() -> Unit = {
    Text("\u9009\u62e9\u5730\u5740\u7c3f\u9884\u8bbe", fontSize = 14.sp)
}

internal val useAddressText: @Composable RowScope.() -> Unit = {
    Text("\u4f7f\u7528", fontSize = 13.sp)
}

internal val closeAddressBookText: @Composable RowScope.() -> Unit = {
    Text("\u5173\u95ed", fontSize = 14.sp)
}

internal val urlFieldPlaceholder: @Composable () -> Unit = {
}

internal val addressBookTitle: @Composable () -> Unit = {
    Text("\u5730\u5740\u7c3f\u7ba1\u7406", fontSize = 18.sp)
}

internal val newAddressLabel: @Composable () -> Unit = {
    Text("\u65b0\u589e\u5730\u5740", fontSize = 12.sp)
}

internal val addAddressText: @Composable RowScope.() -> Unit = {
    Text("\u6dfb\u52a0", fontSize = 14.sp)
}

internal val removeAddressText: @Composable RowScope.() -> Unit = {
    Text("\u5220\u9664", fontSize = 13.sp)
}

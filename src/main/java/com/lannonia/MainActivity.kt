/*
 * Hosts the player UI in a single Compose activity. It keeps the screen awake and draws edge to
 * edge with the system bars hidden, then takes a starting URL from the launch intent and passes it
 * to PlayerScreen.
 */
package com.lannonia

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.util.UnstableApi

class MainActivity : ComponentActivity() {
    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Fullscreen immersive
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // The bars stay hidden until the user swipes in from an edge, and then they reappear only
        // for a short time.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())

        // The intent's data URI takes precedence over the "url" extra. If neither is present, or
        // the intent is null, initialUrl is null.
        val intentUrl: String? = intent?.dataString ?: intent?.getStringExtra("url")
        setContent {
            MaterialTheme {
                PlayerScreen(initialUrl = intentUrl)
            }
        }
    }
}

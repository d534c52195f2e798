package com.lannonia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The app's host for the README's start command, not a test (the plain test command runs only
 * *Test classes): launches MainActivity with -Durl=... in its intent, keeps it running in real time
 * for -Dseconds=... seconds and prints the app's log as it goes. The device's decoders and surface
 * are the host's (DeviceCodecs, HostSurfaceView).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class])
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        DeviceCodecs.register()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("url")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use {
            runFor(Duration.ofSeconds(System.getProperty("seconds", "30").toLong()))
        }
    }

    companion object {
        /** Runs the main looper in step with the wall clock, so the player's callbacks come in time. */
        fun runFor(duration: Duration, until: () -> Boolean = { false }) {
            val end = System.nanoTime() + duration.toNanos()
            var last = System.nanoTime()
            while (System.nanoTime() < end && !until()) {
                Thread.sleep(10)
                val now = System.nanoTime()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
                last = now
            }
        }
    }
}

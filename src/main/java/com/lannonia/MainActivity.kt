/*
 * Hosts the player UI in a single Compose activity. It keeps the screen awake and draws edge to
 * edge with the system bars hidden, then takes a starting URL from the launch intent and passes it
 * to PlayerScreen.
 */
package com.lannonia

import android.os.Bundle
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.util.UnstableApi
import com.lannonia.data.AddressBookRepository
import com.lannonia.data.LastUrlStore
import com.lannonia.player.ExoPlayerPlayer
import com.lannonia.player.PlayerStats
import kotlinx.coroutines.delay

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

/**
 * The player's screen: the picture, a top bar with the app name and the address-book and stream
 * icons, the stream dialog and the address-book dialog. An initialUrl is played at once.
 */
@Composable
fun PlayerScreen(initialUrl: String?) {
    val context = LocalContext.current
    val player = remember { ExoPlayerPlayer(context) }
    val addressRepo = remember { AddressBookRepository(context) }
    val lastUrlStore = remember { LastUrlStore(context) }
    val urlState = remember { mutableStateOf(initialUrl ?: lastUrlStore.getLastUrl() ?: "") }
    val latencyState = remember { mutableStateOf(120) }
    val listState = remember { mutableStateOf<List<String>>(addressRepo.getAddresses()) }
    val newUrlState = remember { mutableStateOf("") }
    val showStreamDialog = remember { mutableStateOf(false) }
    val showPresetState = remember { mutableStateOf(false) }
    val showAddressBook = remember { mutableStateOf(false) }
    val aspectRatio = remember { mutableStateOf(16f / 9f) }
    val stats = remember { mutableStateOf(PlayerStats()) }
    val rememberUrl: (String) -> Unit = { lastUrlStore.setLastUrl(it) }
    val playStream = PlayStreamAction(rememberUrl, { url, latency -> player.play(url, latency) }, urlState, latencyState)

    LaunchedEffect(Unit) {
        if (initialUrl != null) playStream()
    }
    LaunchedEffect(player) {
        while (true) {
            stats.value = player.readStats()
            delay(1000)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                stopped = true
                player.stop()
            } else if (event == Lifecycle.Event.ON_START && stopped) {
                stopped = false
                player.forceReconnect()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).also { view ->
                    player.attachSurface(view) { width, height ->
                        if (width > 0 && height > 0) aspectRatio.value = width.toFloat() / height
                    }
                }
            },
            modifier = Modifier.aspectRatio(aspectRatio.value).align(Alignment.Center)
        )
        Row(Modifier.fillMaxWidth().align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                color = Color.White,
                modifier = Modifier.weight(1f).clickable(onClick = OpenSiteAction(context))
            )
            IconButton(onClick = { showAddressBook.value = true }, content = addressBookIcon)
            IconButton(onClick = { showStreamDialog.value = true }, content = addStreamIcon)
        }
        Text(
            "${stats.value.displayedPictures}",
            color = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)
        )
    }

    if (showStreamDialog.value) {
        val close = { showStreamDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = streamDialogTitle,
            text = {
                Column {
                    OutlinedTextField(
                        value = urlState.value,
                        onValueChange = SetUrlAction(urlState),
                        label = urlFieldLabel,
                        placeholder = urlFieldPlaceholder,
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Slider(
                            value = latencyState.value.toFloat(),
                            onValueChange = SetLatencyAction(latencyState),
                            valueRange = 0f..1000f,
                            modifier = Modifier.weight(1f)
                        )
                        Text("${latencyState.value} ms")
                    }
                    TextButton(onClick = TogglePresetAction(showPresetState), content = presetsButtonText)
                    if (showPresetState.value) {
                        LazyColumn(
                            Modifier.heightIn(max = 200.dp),
                            content = PresetListContent(listState.value, urlState, rememberUrl, showPresetState)
                        )
                    }
                }
            },
            buttons = {
                Row(Modifier.padding(8.dp)) {
                    Button(onClick = { playStream(); close() }, content = playButtonText)
                    TextButton(
                        onClick = SavePresetAction({ url ->
                            addressRepo.addAddress(url)
                            listState.value = addressRepo.getAddresses()
                        }, urlState),
                        content = saveToAddressBookText
                    )
                    TextButton(onClick = close, content = cancelText)
                }
            }
        )
    }

    if (showAddressBook.value) {
        AlertDialog(
            onDismissRequest = { showAddressBook.value = false },
            title = addressBookTitle,
            text = {
                Column {
                    for (url in listState.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(url, modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                urlState.value = url
                                rememberUrl(url)
                                showAddressBook.value = false
                            }, content = useAddressText)
                            TextButton(onClick = RemoveAddressAction(addressRepo, url, listState), content = removeAddressText)
                        }
                    }
                    OutlinedTextField(
                        value = newUrlState.value,
                        onValueChange = SetNewUrlAction(newUrlState),
                        label = newAddressLabel,
                        singleLine = true
                    )
                    Button(onClick = AddAddressAction(addressRepo, newUrlState, listState), content = addAddressText)
                }
            },
            buttons = {
                TextButton(onClick = { showAddressBook.value = false }, modifier = Modifier.padding(8.dp), content = closeAddressBookText)
            }
        )
    }
}

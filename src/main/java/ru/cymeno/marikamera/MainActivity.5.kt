package ru.cymeno.marikamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

// Part of the MainActivity.kt top-level declarations: the image rotation helper and the live
// camera screen, with its preview, result panel and controls.
// Declared elsewhere in the file: Modifier.towelSheet(), Markers, TopBar, WordPanel,
// bindCamera (camera binding run once the provider is ready) and liveCameraDisposal.
private val AMBER = RED

private val CREAM = LINEN

private val SHADE = Color(0x99000000L)

/**
 * Кадр с корректной ориентацией: изображение поворачивается на угол,
 * который сообщает камера.
 */
private fun upright(proxy: ImageProxy): Bitmap {
    val bitmap = proxy.toBitmap()
    val rotation = proxy.imageInfo.rotationDegrees
    // A rotation of 0 returns the camera's bitmap itself, so no extra copy is made.
    if (rotation == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    // For 90 or 270 degrees the result swaps width and height; filtering smooths the resampled
    // pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

@Composable
fun LiveCamera(
    ctx: Context,
    dict: Dictionary,
    live: Boolean,
    onShot: (Bitmap) -> Unit,
    onGallery: () -> Unit,
    onBack: () -> Unit,
    onMode: () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    val frameState = remember { mutableStateOf<Frame?>(null) }
    val entryState = remember { mutableStateOf<Entry?>(null) }
    val titleState = remember { mutableStateOf<String?>(null) }
    val heightState = remember { mutableFloatStateOf(0f) }
    // The camera listener is built once in the factory, so it reads the mode through this state
    // rather than a captured value.
    val liveState = rememberUpdatedState(live)
    // Single slot that the shutter button reads; it is null until a frame is stored.
    val bitmaps = remember { arrayOfNulls<Bitmap>(1) } // последний кадр
    val recognizers = remember { arrayOfNulls<Recognizer>(1) }
    val smoother = remember { Smoother() }
    // One thread runs all frame work in order; it is handed to liveCameraDisposal when the screen
    // leaves composition.
    val service = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(Unit) { liveCameraDisposal(service, recognizers) }

    // Leaving live mode drops the last result so old markers and text do not reappear when it is
    // switched back on.
    LaunchedEffect(live) {
        if (!live) { frameState.value = null; entryState.value = null }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { c ->
                val view = PreviewView(c).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
                val providerFuture = ProcessCameraProvider.getInstance(c)
                providerFuture.addListener({
                    bindCamera(providerFuture, service, owner, view, bitmaps, liveState, recognizers, c, dict, this, smoother, frameState, entryState)
                }, ContextCompat.getMainExecutor(c))
                view
            },
            modifier = Modifier.fillMaxSize(),
        )

        if (live) {
            val frame = frameState.value
            // A title picked by tap wins; -1 means that title is not in the current frame.
            val byTitle = frame?.items?.indexOfFirst { it.entry.title == titleState.value } ?: -1
            // Otherwise the item whose label matches the current entry is selected, or -1 if none
            // matches.
            val selected = if (byTitle >= 0) byTitle
            else frame?.items?.indexOfFirst { it.entry.label == entryState.value?.label } ?: -1
            // The panel shows the tapped item's entry only while that item is in the frame.
            val entry: Entry? = if (byTitle >= 0 && frame != null) frame.items[byTitle].entry else entryState.value
            // Stores a title, not an index, so the choice survives new frames whose item order
            // differs; the callback is rebuilt for each frame.
            val onSelect = remember(frame) { { i: Int -> titleState.value = frame?.items?.getOrNull(i)?.entry?.title } }
            if (frame != null) {
                Markers(frame, selected, heightState.floatValue, onSelect, showLabels = false)
            }
            // Panel height in pixels is passed to Markers; it stays 0 until the first layout.
            Box(modifier = Modifier.align(Alignment.BottomCenter).onGloballyPositioned { heightState.floatValue = it.size.height.toFloat() }) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().towelSheet().padding(top = 10.dp).navigationBarsPadding()) {
                    WordPanel(frame?.items ?: emptyList(), selected, entry, onSelect, "Наведите камеру на предмет", true)
                    Spacer(Modifier.height(8.dp))
                }
            }
        } else {
            // Нижняя панель: кнопка галереи, круглая кнопка спуска, пустое место справа,
            // под ними реклама.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(36.dp)) {
                    Box(
                        modifier = Modifier.size(56.dp).background(SHADE, CircleShape)
                            .border(1.dp, LINEN.copy(alpha = 0.6f), CircleShape)
                            .clickable(onClick = onGallery),
                        contentAlignment = Alignment.Center,
                    ) { Icon(painterResource(R.drawable.ic_gallery), contentDescription = "Галерея", tint = LINEN, modifier = Modifier.size(26.dp)) }
                    // Tapping does nothing while no frame has been stored.
                    Box(
                        modifier = Modifier.size(84.dp).background(AMBER, CircleShape)
                            .border(5.dp, CREAM, CircleShape)
                            .clickable { bitmaps[0]?.let(onShot) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(painterResource(R.drawable.ic_camera), contentDescription = "Снять", tint = LINEN, modifier = Modifier.size(34.dp)) }
                    // Same size as the gallery button, so the shutter stays centred.
                    Spacer(Modifier.size(56.dp))
                }
                Spacer(Modifier.height(24.dp))
                AdBanner()
            }
        }

        // Верхняя полоса поверх предпросмотра; подпись переключателя зависит от режима.
        TopBar(onBack, if (live) "Фото" else "Живой", onMode)
    }
}

/*
 * Shows a bitmap fitted into a rounded frame with Markers drawn over it. Zoom, pan and selection
 * live in caller-owned states. The frame size recorded after layout feeds the pan limits in the
 * transform lambda given to Markers. That lambda updates zoom and pan together, and a second
 * lambda resets both.
 */
package ru.cymeno.marikamera

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Блок фото в `ResultView`: превью снимка, слой маркеров, масштабирование и сдвиг жестами.
 */
internal class PhotoBox(
    private val boxSize: MutableState<IntSize>,
    private val bmp: Bitmap,
    private val items: List<Found>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val sel: MutableIntState,
) {
    @Composable
    operator fun invoke(pm: Modifier) {
        // boxSize is rewritten after every layout, so the clamping below uses the last measured
        // frame.
        val frameModifier = pm
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFEDE9E4))
            .onGloballyPositioned { boxSize.value = it.size }
        Box(modifier = frameModifier, contentAlignment = Alignment.TopStart) {
            // The graphics layer scales around its center and changes only drawing, not layout, so
            // zero pan keeps the fitted image centered.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = zoom.floatValue,
                        scaleY = zoom.floatValue,
                        translationX = pan.value.x,
                        translationY = pan.value.y,
                    ),
                contentScale = ContentScale.Fit,
            )
            val frame = Frame(
                w = bmp.width,
                h = bmp.height,
                items = items,
            )
            Markers(
                frame,
                sel.intValue,
                0f,
                { sel.intValue = it },
                true,
                zoom.floatValue,
                pan.value,
                { centroid, zoomAdj, panAdj ->
                    val newZoom = (zoom.floatValue * zoomAdj).coerceIn(1f, 6f)
                    // This is the ratio after clamping, so at the 6x limit it is 1 and pan is not
                    // scaled further.
                    val zoomFactor = newZoom / zoom.floatValue
                    // Pan is measured from the frame center. For example, zooming from 1 to 2 with
                    // the centroid 100px right of center and zero pan gives (0−100)·2+100 = −100,
                    // which keeps the touched point under the finger.
                    val center = Offset(boxSize.value.width / 2f, boxSize.value.height / 2f)
                    // Масштаб относительно точки жеста, затем сдвиг на смещение жеста
                    val newPan = (pan.value - (centroid - center)) * zoomFactor + (centroid - center) + panAdj
                    val boxW = boxSize.value.width.toFloat()
                    val boxH = boxSize.value.height.toFloat()
                    // This repeats ContentScale.Fit, with 1 used when the bitmap width is zero.
                    val scaleFit = if (bmp.width > 0) min(
                        boxW / bmp.width,
                        boxH / bmp.height,
                    ) else 1f
                    val scaledW = bmp.width * scaleFit * newZoom
                    val scaledH = bmp.height * scaleFit * newZoom
                    // Each pan limit is half of the zoomed image's overflow past the frame. A
                    // 1600px image in a 1000px frame allows ±300px, and an image narrower than the
                    // frame gets 0.
                    val maxX = max(0f, (scaledW - boxW) / 2f)
                    val maxY = max(0f, (scaledH - boxH) / 2f)
                    zoom.floatValue = newZoom
                    // Near 1x, pan snaps to zero, and the tolerance absorbs float drift.
                    pan.value = if (newZoom <= 1.001f) Offset.Zero else Offset(
                        newPan.x.coerceIn(-maxX, maxX),
                        newPan.y.coerceIn(-maxY, maxY),
                    )
                },
                { zoom.floatValue = 1f; pan.value = Offset.Zero },
                protocolV = 0f,
            )
        }
    }
}

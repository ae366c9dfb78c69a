package ru.cymeno.marikamera

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Result screen: the photo with pins, the list of found words and the action buttons.
 */
@Composable
fun ResultView(bmp: Bitmap, items: List<Found>, onAgain: () -> Unit, onBack: () -> Unit) {
    // -1 means nothing selected; with an empty list getOrNull below yields a null entry.
    val selected = remember { mutableIntStateOf(if (items.isNotEmpty()) 0 else -1) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    Column(modifier = Modifier.fillMaxSize().background(LINEN)) {
        Kaima(Modifier.fillMaxWidth().statusBarsPadding())
        TopBar(onBack, null, null, true, true)

        // Responsive layout: landscape shows the photo on the left and the
        // word panel on the right; portrait stacks them.
        val conf = LocalConfiguration.current
        // A square screen counts as portrait.
        val isLandscape = conf.screenWidthDp > conf.screenHeightDp
        // Compact mode for narrow screens or large font scaling: the save and
        // share buttons show icons only and get smaller widths.
        val compact = (conf.screenWidthDp / conf.fontScale) < 340f ||
            (conf.fontScale > 1.15f && conf.screenWidthDp < 420)

        // Pinch-zoom and pan of the photo.
        val photo = @Composable { mod: Modifier ->
            Box(
                modifier = mod.clipToBounds()
                    .onSizeChanged { containerSize.value = it }
                    .pointerInput(bmp, items) {
                        // pass Initial so that the zoom is not swallowed
                        // by the press on a pin underneath.
                        awaitEachGesture {
                            // requireUnconsumed = false starts the gesture even when a child has
                            // already taken the down event.
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            // Loops until every pointer is lifted, so one gesture can mix pinch
                            // and pan.
                            do {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                if (zoom != 1f || pan != Offset.Zero) {
                                    val oldS = scale.floatValue
                                    // Clamped to 1x–5x; applied is the ratio actually used, so at
                                    // the bounds it differs from zoom. E.g. oldS 4.5, zoom 1.5
                                    // gives newS 5 and applied about 1.11.
                                    val newS = (oldS * zoom).coerceIn(1f, 5f)
                                    val applied = newS / oldS
                                    // Before the first layout containerSize is zero, so cx and cy
                                    // are 0 and the offset clamps to zero.
                                    val cx = containerSize.value.width / 2f
                                    val cy = containerSize.value.height / 2f
                                    val centroid = event.calculateCentroid()
                                    var off = offset.value * applied +
                                        (centroid - Offset(cx, cy) * applied) + pan
                                    // graphicsLayer scales about the centre, so the photo
                                    // overhangs each side by cx * (newS - 1). E.g. width 400 at 2x
                                    // gives maxX 200, which keeps the edges inside the box; at 1x
                                    // the offset is forced to zero.
                                    val maxX = cx * (newS - 1f)
                                    val maxY = cy * (newS - 1f)
                                    off = Offset(off.x.coerceIn(-maxX, maxX), off.y.coerceIn(-maxY, maxY))
                                    scale.floatValue = newS
                                    offset.value = off
                                    // Consuming in the Initial pass only when zoom or pan changed
                                    // lets plain taps still reach the pins below.
                                    event.changes.forEach { it.consume() }
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
                    .graphicsLayer {
                        // Read inside graphicsLayer so zoom changes redraw without recomposing the
                        // photo content.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
            ) {
                PhotoWithPins(bitmap = bmp, items = items, selected = selected.intValue, onSelect = { i ->
                    selected.intValue = i
                    // tapping any pin collapses the zoom to 1x
                    scale.floatValue = 1f
                    offset.value = Offset.Zero
                })
            }
        }

        val panel = @Composable {
            // The entry follows the current selection; an out-of-range index gives null.
            WordPanel(items, selected.intValue, selected.intValue.let { items.getOrNull(it)?.entry },
                { selected.intValue = it }, "Ничего знакомого не найдено")

            // Action buttons; in compact mode the save and share labels are hidden,
            // leaving only the icons.
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, top = 6.dp, end = 22.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val ctx = LocalContext.current
                // In compact mode the label is empty and the weight is 0.6 against 1 for "Ещё
                // раз", so the retry button keeps the most room. E.g. 360dp at font scale 1.1 is
                // about 327 < 340, so compact.
                BigBtn(if (compact) "" else "Сохранить", R.drawable.ic_save,
                    Modifier.weight(if (compact) 0.6f else 1f),
                    false,
                    {
                        // Each tap builds a new annotated copy of the photo with the pins drawn
                        // on.
                        val ok = saveToGallery(ctx, annotate(bmp, items))
                        Toast.makeText(ctx, if (ok) "Сохранено" else "Не удалось сохранить", Toast.LENGTH_SHORT).show()
                    })
                BigBtn(if (compact) "" else "Поделиться", R.drawable.ic_share,
                    Modifier.weight(if (compact) 0.6f else 1f),
                    false,
                    {
                        // Annotated separately from the save button, so sharing never depends on a
                        // prior save.
                        val annotated = annotate(bmp, items)
                        // Numbered list of the found words in their order.
                        val protocol = items.mapIndexed { i, f ->
                            val rus = if (f.entry.noMhr) "нет перевода" else f.entry.ru
                            "${i + 1}. ${f.entry.title} — $rus"
                        }.joinToString("\n")
                        // The numbered list comes first, then a blank line and the app footer.
                        val text = protocol +
                            "\n\nМо тиде? — марийская камера-словарь. Скачать: https://play.google.com/store/apps/details?id=ru.cymeno.marikamera"
                        share(ctx, annotated, text)
                    })
                BigBtn("Ещё раз", R.drawable.ic_refresh, Modifier.weight(1f), true, onAgain)
            }
        }

        if (isLandscape) {
            // photo on the left, panel on the right
            Row(Modifier.weight(1f).fillMaxWidth()) {
                photo(Modifier.weight(1f).fillMaxHeight())
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                ) { panel() }
            }
        } else {
            photo(Modifier.weight(1f).fillMaxWidth())
            // Cap the panel height at 55% of the screen; a longer word list
            // scrolls inside it.
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = (conf.screenHeightDp * 0.55f).dp)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp),
            ) { panel() }
        }

        // Sits below both layouts and is padded clear of the navigation bar.
        Column(Modifier.navigationBarsPadding().padding(bottom = 4.dp)) {
            TowelEnd()
            AdBanner()
        }
    }
}

/*
 * Implements a Compose camera dictionary. MainActivity requests permissions and shows Loader,
 * which loads the Dictionary on a plain thread and then hands it to App. App keeps the current
 * Screen, the last photo result and a busy flag in remembered state, and switches between Home,
 * SettingsScreen, LiveCamera and ResultView. Recognition runs on worker threads (a fresh thread
 * per photo, a single-thread executor for live frames), and every result is written back to state
 * through the main executor. Markers and drawMarkers map found items from image pixels to screen
 * coordinates through placeImage, while annotate, saveToGallery and share turn a result into a
 * captioned JPEG.
 */
@file:JvmName("MainActivityKt")

package ru.cymeno.marikamera

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import android.graphics.PointF
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import java.io.File
import java.io.FileOutputStream
import androidx.compose.material3.ModalBottomSheet
import android.app.Activity
import androidx.camera.core.CameraSelector
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleOwner
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import kotlin.math.min
import androidx.compose.ui.text.style.TextOverflow
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import android.widget.Toast
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars

// Single-line text whose font size shrinks from maxSp towards minSp until it fits the available width.
@Composable
fun AutoText(
    text: String,
    color: Color,
    maxSp: Float,
    minSp: Float = 9f,
    fontWeight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    // The TextMeasurer is remembered at this call site, so recompositions reuse one measurer
    // instead of creating a new one on every pass.
    val content = AutoTextContent(color, fontWeight, maxSp, minSp, rememberTextMeasurer(), text)
    // invoke runs with the content object as receiver inside the BoxWithConstraints scope, which
    // is where the measured width limits are available.
    BoxWithConstraints(modifier) { with(content) { invoke() } }
}

@Composable
fun AppLogo(sizeDp: Int) {
    // The corner radius is 22% of the side, so a 112 dp logo gets about 24.6 dp corners and a 64
    // dp logo about 14.1 dp, keeping the same shape at both sizes.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape((sizeDp * 0.22f).dp))
            .background(RED),
        contentAlignment = Alignment.Center,
    ) {
        // The foreground drawable is enlarged 1.45 times inside the clipped tile, so its outer
        // margin falls outside the clip and the mark fills more of the square.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(scaleX = 1.45f, scaleY = 1.45f),
        )
    }
}

/**
 * Entry activity: sets up ads, asks for runtime permissions once, and hosts the whole Compose
 * tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ads.init receives the activity before setContent, ahead of any composable that shows a
        // banner or interstitial.
        Ads.init(this)
        setContent {
            // The result callback ignores the grant map; App reads the camera permission itself
            // with checkSelfPermission and has its own launcher for it.
            val permLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { _ -> }

            // Keyed on Unit, this runs when the content first enters composition, so the request
            // is made at start-up and again each time the activity is recreated.
            LaunchedEffect(Unit) {
                val perms = buildList {
                    add(Manifest.permission.CAMERA)
                    add(Manifest.permission.RECORD_AUDIO)
                    // Below API 33 the legacy storage write permission joins the same request; on
                    // newer versions only camera and audio are asked for.
                    if (Build.VERSION.SDK_INT < 33) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }.toTypedArray()
                permLauncher.launch(perms)
            }

            // Orientation is judged from the dp size alone: an 800×360 configuration counts as
            // landscape and 360×800 as portrait.
            MaterialTheme(colorScheme = darkColorScheme()) {
                val isLandscape = LocalConfiguration.current.screenWidthDp >
                    LocalConfiguration.current.screenHeightDp
                // The AnimatedContent lambda ignores its target state and always composes Loader,
                // so a rotation shows a fade between two Loader instances, each with its own
                // remembered state.
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    // Плавная смена макета при повороте: AnimatedContent с fade.
                    androidx.compose.animation.AnimatedContent(
                        targetState = isLandscape,
                        transitionSpec = {
                            androidx.compose.animation.fadeIn() togetherWith
                                androidx.compose.animation.fadeOut()
                        },
                        label = "orientation",
                    ) { _ ->
                        Loader()
                    }
                }
            }
        }
    }
}

// State accessors and setters used by the app's screen flow, the permission-gated navigation,
// and the background recognition step that publishes its result on the main thread.
// Declared elsewhere:
// private fun setScreen(state: MutableState<Screen>, screen: Screen)
// private fun setResult(state: MutableState<Pair<Bitmap, List<Found>>>, pair: Pair<Bitmap, List<Found>>)
// private fun setPendingScreen(state: MutableState<Screen>, screen: Screen)

private val MutableState<Screen>.screen: Screen
    get() = value

private val MutableState<Pair<Bitmap, List<Found>>>.result: Pair<Bitmap, List<Found>>
    get() = value

/**
 * Read-write view of a Boolean state: writing loading.loading assigns the state value, which
 * recomposes everything that reads it.
 */
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) { this.value = value }

private val MutableState<Recognizer?>.recognizer: Recognizer?
    get() = value
private var MutableState<Boolean>.permissionGranted: Boolean
    get() = value
    set(value) { this.value = value }

private val MutableState<Screen>.pendingScreen: Screen
    get() = value

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Moves to a camera screen only when the permission state is true; otherwise it stores the target
 * and launches the request, so the actual screen change depends on the launcher's result callback.
 */
private fun go(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    pendingScreenState: MutableState<Screen>,
    screen: Screen
) {
    if (permissionGranted.permissionGranted) {
        setScreen(screenState, screen)
    } else {
        // Remember where to go once the camera permission has been granted
        setPendingScreen(pendingScreenState, screen)
        // Only the camera permission is requested here, because the target screens need the camera
        // and nothing else.
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Raises the loading flag on the calling thread before the worker starts, so the busy state is
 * visible before recognition begins.
 */
private fun analyze(
    loading: MutableState<Boolean>,
    context: Context,
    recognizerState: MutableState<Recognizer?>,
    resultState: MutableState<Pair<Bitmap, List<Found>>>,
    screenState: MutableState<Screen>,
    bitmap: Bitmap
) {
    // Set before thread{} so that no frame can render between the tap and the start of the worker
    // without the flag.
    loading.loading = true
    thread {
        analyzeInBackground(
            context = context,
            bitmap = bitmap,
            recognizerState = recognizerState,
            resultState = resultState,
            loading = loading,
            screenState = screenState
        )
    }
}

/**
 * Runs off the main thread. A missing recognizer and a throwing detect both give an empty list, so
 * the result screen always opens, possibly with no items.
 */
private fun analyzeInBackground(
    context: Context,
    bitmap: Bitmap,
    recognizerState: MutableState<Recognizer?>,
    resultState: MutableState<Pair<Bitmap, List<Found>>>,
    loading: MutableState<Boolean>,
    screenState: MutableState<Screen>
) {
    // runCatching catches any exception from detect and getOrDefault replaces it with emptyList,
    // so a recognizer failure reads the same as "nothing found".
    val result = runCatching {
        recognizerState.recognizer?.detect(bitmap).orEmpty()
    }.getOrDefault(emptyList())

    // All state writes are posted to the main executor together, so the result, the cleared flag
    // and the RESULT screen appear in the same frame.
    ContextCompat.getMainExecutor(context).execute {
        setResult(resultState, bitmap to result)
        loading.loading = false
        setScreen(screenState, Screen.RESULT)
        // The counter rises once per finished analysis, including analyses that found nothing.
        Ads.recognitions += 1
    }
}

/**
 * Start screen: logo and title at the top, the round photo button in the middle, the gallery and
 * live pills below it, then the warning, the footer and the ad.
 */
@Composable
fun Home(onLive: () -> Unit, onShoot: () -> Unit, onGallery: () -> Unit, onSettings: () -> Unit = {}) {
    // Compact mode applies when the height is under 720 dp or the font scale exceeds 1.15; a
    // 360×640 dp phone or a 1.3 font scale both shrink the logo, paddings and title.
    val cfg = LocalConfiguration.current
    // Компактная раскладка для низких экранов или крупного шрифта
    val compact = cfg.screenHeightDp < 720 || cfg.fontScale > 1.15f
    // In landscape the middle column is made scrollable, because the stacked logo, button and
    // pills can be taller than the short screen.
    val landscape = cfg.screenWidthDp > cfg.screenHeightDp
    Column(Modifier.fillMaxSize().background(LINEN), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Kaima(Modifier.fillMaxWidth().statusBarsPadding())
        Box(Modifier.fillMaxWidth()) {
            Icon(
                painter = painterResource(R.drawable.ic_settings), contentDescription = "Настройки",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)
                    .clip(CircleShape).clickable { onSettings() }.padding(10.dp).size(24.dp),
                tint = INK)
        }
        // The weighted column takes all height left between the header and the footer column below
        // it.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (landscape) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = if (compact) 20.dp else 32.dp, vertical = if (compact) 4.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the later weighted spacers share the free height equally, spacing
            // the logo group, the shoot button and the footer text evenly.
            Spacer(Modifier.weight(1f))
            AppLogo(sizeDp = if (compact) 64 else 112)
            Spacer(Modifier.height(if (compact) 8.dp else 20.dp))
            // The title starts at 40 or 52 sp depending on compact mode and may shrink down to 26
            // sp if the width is too small.
            AutoText("Мо тиде?", INK, if (compact) 40f else 52f, 26f, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Наведи камеру — узнай, как это по-марийски", color = MUTE, fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.weight(1f))

            // Главное действие: сфотографировать — кнопка + текст под ней
            Box(
                modifier = Modifier.size(if (compact) 80.dp else 112.dp).background(RED, CircleShape).clickable(onClick = onShoot),
                contentAlignment = Alignment.Center
            ) { Icon(painterResource(R.drawable.ic_camera), "Снять фото", tint = LINEN, modifier = Modifier.size(48.dp)) }
            Spacer(Modifier.height(10.dp))
            Text("Снять фото", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Medium)

            Spacer(Modifier.height(if (compact) 12.dp else 22.dp))

            // Вторичные действия — две равноширокие пилюли, всегда на одной строке
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both pills have weight 1, so they get equal widths whatever their label length,
                // and each label shrinks inside its pill instead of wrapping.
                PillButton("Галерея", R.drawable.ic_gallery, Modifier.weight(1f), onGallery)
                PillButton("Живой режим", R.drawable.ic_live, Modifier.weight(1f), onLive)
            }
            Spacer(Modifier.weight(1f))
            // WARN is the same disclaimer text that the settings screen shows.
            Text(WARN, color = RED, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text("Acme Studio · луговой марийский", color = MUTE, fontSize = 12.sp)
        }
        // The footer sits outside the weighted column, so the ornament and the ad stay pinned
        // above the navigation bar.
        Column(Modifier.navigationBarsPadding().padding(bottom = 6.dp)) {
            TowelEnd()
            AdBanner()
        }
    }
}

/**
 * Card fill used behind the pill buttons on the home screen.
 */
private val CARD = Color(0xFFFBF2E0)

/**
 * Rounded pill with a red outline, an icon and a label that auto-shrinks; the caller's modifier
 * comes first, so weights set by the caller apply.
 */
@Composable
fun PillButton(text: String, icon: Int, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(CARD)
            .border(1.5.dp, RED, RoundedCornerShape(26.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(20.dp), tint = RED)
        Spacer(Modifier.width(8.dp))
        // weight(1f, fill = false) lets a short label take only its own width, so icon and text
        // stay centred, while a long label is capped at the remaining width and shrinks from 15
        // down to 8 sp.
        AutoText(text, INK, 15f, 8f, FontWeight.Medium,
            Modifier.weight(1f, fill = false))
    }
}

/**
 * Numbered circle; the text size is 48% of the diameter and the line height 50%, so a 26 dp dot
 * gets about 12.5 sp digits on a 13 sp line. inv swaps the fill and text colours.
 */
@Composable
fun NumDot(n: Int, sizeDp: Int = 26, inv: Boolean = false) {
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .background(if (inv) LINEN else RED, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "$n",
            color = if (inv) RED else LINEN,
            fontSize = (sizeDp * 0.48).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (sizeDp * 0.5).sp
        )
    }
}

// Размещение точек в координатах экрана с прижатием к границам области.
fun layoutDots(
    items: List<Found>, map: (PointF) -> Offset, r: Float,
    left: Float, top: Float, right: Float, bottom: Float,
    imgW: Float = 0f, imgH: Float = 0f, imgR: Float = 0f
): List<Pair<Int, Offset>> = placeImage(items, imgW, imgH, imgR).map { (idx, cx, cy) ->
    val vp = map(PointF(cx, cy))
    // Each point is placed in image pixels by placeImage, mapped to screen space by map, then
    // clamped so a circle of radius r stays inside the bounds. The max keeps the range valid when
    // the area is narrower than 2r: with left 0, right 15 and r 10 the x range becomes 10..10.
    idx to Offset(vp.x.coerceIn(left + r, max(left + r, right - r)),
                  vp.y.coerceIn(top + r, max(top + r, bottom - r)))
}

// Размещение в пикселях изображения; без заданных размеров берётся 1 000 000.
fun placeImage(items: List<Found>, w: Float, h: Float, r: Float): List<Triple<Int, Float, Float>> =
    Placement.place(items.map { f ->
        val b = f.box
        // Items are mapped one-for-one and in order, so the indices returned by Placement are
        // positions in items; annotate relies on this when it reads found[idx].
        PItem(b?.let { floatArrayOf(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat()) },
              f.point.x, f.point.y, f.outline)
    }, if (w > 0f) w else 1_000_000f, if (h > 0f) h else 1_000_000f, r)

// The image rotation helper and the live
// camera screen, with its preview, result panel and controls.
private val CREAM = LINEN

/**
 * Black at alpha 0x99, about 60% opacity, used behind the round buttons and the busy overlay drawn
 * over the camera or the photo.
 */
private val SHADE = Color(0x99000000L)

/**
 * Кадр с корректной ориентацией: изображение поворачивается на угол,
 * который сообщает камера.
 */
private fun upright(proxy: ImageProxy): Bitmap {
    // toBitmap gives the frame in sensor orientation; the rotation reported by the camera turns it
    // to match what the preview shows.
    val bitmap = proxy.toBitmap()
    val rotation = proxy.imageInfo.rotationDegrees
    // Frames that need no turn are returned without copying.
    if (rotation == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    // Rotating by 90 or 270 degrees swaps the dimensions, so a 640×480 frame becomes 480×640;
    // filtering is on for the resampled pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Camera screen for both modes. The preview always runs; in live mode each analysed frame updates
 * the markers and the word panel, and in photo mode the shutter sends the latest analysed frame to
 * onShot.
 */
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
    // The lifecycle owner is captured here because bindToLifecycle later needs it outside
    // composition, in the provider listener.
    val owner = LocalLifecycleOwner.current
    // frameState holds the last live Frame, entryState the smoothed best entry, and titleState the
    // title the user tapped.
    val frameState = remember { mutableStateOf<Frame?>(null) }
    val entryState = remember { mutableStateOf<Entry?>(null) }
    val titleState = remember { mutableStateOf<String?>(null) }
    // Height of the bottom word panel in pixels; Markers uses it to keep markers above the panel.
    val heightState = remember { mutableFloatStateOf(0f) }
    // The analyzer lambda is created once in the AndroidView factory, so it reads the mode through
    // this updated state instead of the value captured at creation.
    val liveState = rememberUpdatedState(live)
    // One-element arrays serve as mutable holders shared with the analysis thread: bitmaps[0] is
    // the newest upright frame and recognizers[0] the live recognizer. They are not Compose state,
    // so writing them triggers no recomposition.
    val bitmaps = remember { arrayOfNulls<Bitmap>(1) } // последний кадр
    val recognizers = remember { arrayOfNulls<Recognizer>(1) }
    // The Smoother outlives recompositions, so its history across frames is kept while the screen
    // stays composed.
    val smoother = remember { Smoother() }
    // One thread runs all frame work in order; it is handed to CameraDisposable when the screen
    // leaves composition.
    val service = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(Unit) { CameraDisposable(service, recognizers) }

    // Leaving live mode clears the frame and the entry, so switching back does not briefly show
    // stale markers or a stale word before the next live frame arrives.
    LaunchedEffect(live) {
        if (!live) { frameState.value = null; entryState.value = null }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs once per view creation; camera binding waits until the provider future
        // completes, and its listener runs on the main executor.
        AndroidView(
            factory = { c ->
                val view = PreviewView(c).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
                val providerFuture = ProcessCameraProvider.getInstance(c)
                providerFuture.addListener({
                    // Passes the shared holders and states, so the analyzer can publish frames
                    // into this screen's state.
                    startCamera(providerFuture, service, owner, view, bitmaps, liveState, recognizers, c, dict, smoother, frameState, entryState)
                }, ContextCompat.getMainExecutor(c))
                view
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Live mode: markers over the preview plus the word panel at the bottom.
        if (live) {
            val frame = frameState.value
            // Selection first follows the tapped title, so a tapped word stays selected even when
            // its index moves: if "X" was tapped at index 2 and appears at index 0 in the next
            // frame, index 0 is selected. Without a match it falls back to the item whose label
            // equals the smoothed entry, and to -1 if there is none.
            val byTitle = frame?.items?.indexOfFirst { it.entry.title == titleState.value } ?: -1
            val selected = if (byTitle >= 0) byTitle
            else frame?.items?.indexOfFirst { it.entry.label == entryState.value?.label } ?: -1
            // The displayed entry is the tapped item's entry while it is still in the frame;
            // otherwise it is the smoothed entry, which may not appear in the current frame.
            val entry: Entry? = if (byTitle >= 0 && frame != null) frame.items[byTitle].entry else entryState.value
            // The callback is rebuilt for each frame and stores the tapped title, not the index,
            // so the choice survives across frames as described above.
            val onSelect = remember(frame) { { i: Int -> titleState.value = frame?.items?.getOrNull(i)?.entry?.title } }
            if (frame != null) {
                // showLabels is false here, so no outlines or boxes are drawn, only numbered
                // markers, and the panel height is passed as the bottom limit for their placement.
                Markers(frame, selected, heightState.floatValue, onSelect, showLabels = false)
            }
            // The panel's measured height is saved on every layout pass, so the marker limit
            // follows the panel as the text inside it changes size.
            Box(modifier = Modifier.align(Alignment.BottomCenter).onGloballyPositioned { heightState.floatValue = it.size.height.toFloat() }) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().towelSheet().padding(top = 10.dp).navigationBarsPadding()) {
                    // Compact mode gives the word a smaller maximum size.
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
                // Gallery button, shutter, and a 56 dp spacer as wide as the gallery button, which
                // keeps the shutter centred.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(36.dp)) {
                    Box(
                        modifier = Modifier.size(56.dp).background(SHADE, CircleShape)
                            .border(1.dp, LINEN.copy(alpha = 0.6f), CircleShape)
                            .clickable(onClick = onGallery),
                        contentAlignment = Alignment.Center,
                    ) { Icon(painterResource(R.drawable.ic_gallery), contentDescription = "Галерея", tint = LINEN, modifier = Modifier.size(26.dp)) }
                    // The shutter uses the last frame from the analysis stream, not a separate
                    // capture; before the first frame arrives a tap does nothing.
                    Box(
                        modifier = Modifier.size(84.dp).background(RED, CircleShape)
                            .border(5.dp, CREAM, CircleShape)
                            .clickable { bitmaps[0]?.let(onShot) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(painterResource(R.drawable.ic_camera), contentDescription = "Снять", tint = LINEN, modifier = Modifier.size(34.dp)) }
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

/**
 * Draws numbered markers, fitted labels and a numbered summary panel under a copy of the photo.
 * Every size is scaled by k, the longest side divided by 1000, so a 4000×3000 photo gives k = 4
 * and a marker radius of 52 px.
 */
fun annotate(src: Bitmap, found: List<Found>): Bitmap {
    val k = maxOf(src.width, src.height) / 1000f
    val cs = 34f * k               // размер ячейки сводки
    // The summary uses two columns when there are more than four items, otherwise one.
    val cols = if (found.size > 4) 2 else 1
    // Panel height is 40k when nothing was found, else 70k plus one row of cs per row of items.
    // For 5 items in 2 columns that is 3 rows, 70k + 102k = 172k, which at k = 1.6 becomes 275 px
    // after toInt.
    val panelH = if (found.isEmpty()) 40f * k
                 else 70f * k + ((found.size + cols - 1) / cols) * cs
    // The output is the source height plus the panel, and the source is drawn unchanged at the
    // top.
    val out = createBitmap(src.width, src.height + panelH.toInt())
    val c = Canvas(out)
    c.drawBitmap(src, 0f, 0f, null)

    val r = 13f * k
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * k; color = LINEN.toArgb()
    }
    val bubbleTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LINEN.toArgb(); textSize = 15f * k; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = INK.toArgb(); textSize = 17f * k; typeface = Typeface.DEFAULT_BOLD
    }

    // Пузыри перевода прыгают вокруг цели: право → лево → снизу → сверху.
    val placed = placeImage(found, src.width.toFloat(), src.height.toFloat(), r * 1.15f)

    // Пузыри — но только те, чьи прямоугольники не налезли на цели и на друг друга,
    // чтоб перевод читался, а не прилип к объекту.
    val bubbles = ArrayList<RectF>()
    // All marker circles are registered before any label is placed, so no label can cover a
    // marker, including markers that come later in the order.
    for ((_, tx, ty) in placed) {
        bubbles += RectF(tx - r, ty - r, tx + r, ty + r)
    }
    // Each label tries right, left, below, then above its marker; the first candidate that lies
    // fully inside the photo and touches no marker or earlier label is drawn, and if none fits the
    // label is left out.
    for ((idx, tx, ty) in placed) {
        val f = found[idx]
        val label = f.entry.title
        // Label width is the text width plus 7k of padding on each side.
        val tw = iconPaint.measureText(label) + 14f * k
        val h = 24f * k
        val gap = 3f * k
        val cand = listOf(
            RectF(tx + r + gap, ty - h / 2, tx + r + gap + tw, ty + h / 2),         // вправо
            RectF(tx - r - gap - tw, ty - h / 2, tx - r - gap, ty + h / 2),          // влево
            RectF(tx - tw / 2, ty + r + gap, tx + tw / 2, ty + r + gap + h),         // вниз
            RectF(tx - tw / 2, ty - r - gap - h, tx + tw / 2, ty - r - gap),         // вверх
        )
        for (rc in cand) {
            val ok = rc.left >= 0 && rc.right <= src.width &&
                     rc.top >= 0 && rc.bottom <= src.height &&
                     bubbles.none { RectF.intersects(it, rc) }                       // коллизия: либо целиком, либо пузыря нет
            if (ok) {
                bubbles += rc
                // Near-opaque light fill, so the label stays readable over any photo.
                fill.color = 0xEEFAF8F5.toInt()
                c.drawRoundRect(rc, h / 2, h / 2, fill)
                // The baseline is placed 6k below the vertical centre, which roughly centres 17k
                // text in the 24k-high pill.
                c.drawText(label, rc.left + 7f * k, rc.centerY() + 6f * k, iconPaint)
                break
            }
        }
    }

    // Markers are drawn after the labels so they sit on top; the number is the 1-based item index,
    // the same one the summary list uses.
    for ((idx, tx, ty) in placed) {
        fill.color = RED.toArgb()
        c.drawCircle(tx, ty, r, fill)
        c.drawCircle(tx, ty, r, ring)
        c.drawText("${idx + 1}", tx, ty + 5.5f * k, bubbleTxt)
    }

    // сводка под кадром (граница + нумерованные кружки + подписи)
    val topY = src.height.toFloat()
    // Light background for the panel, then a 3k-high red rule along its top edge.
    fill.color = LINEN.toArgb()
    c.drawRect(0f, topY, out.width.toFloat(), out.height.toFloat(), fill)
    fill.color = RED.toArgb()
    c.drawRect(0f, topY, out.width.toFloat(), topY + 3f * k, fill)

    val titleTxt = Paint(iconPaint).apply { textSize = 20f * k }
    val listTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED.toArgb(); textSize = 17f * k }
    // Items fill the grid row by row: with 2 columns, i = 3 goes to column 1 of row 1.
    val colW = out.width.toFloat() / cols
    found.forEachIndexed { i, f ->
        val col = (i % cols).toFloat()
        val row = (i / cols).toFloat()
        val x = colW * col + 20f * k
        // y is the circle centre and the text baseline area; the first row sits 40k below the
        // photo and each later row is cs lower.
        val y = topY + 40f * k + row * cs
        fill.color = RED.toArgb()
        c.drawCircle(x + 11f * k, y, 11f * k, fill)
        // The digit is drawn at size r (13k) with a copy of the marker text paint, so the marker
        // paint keeps its own size.
        c.drawText("${i + 1}", x + 11f * k, y + 5f * k, Paint(bubbleTxt).apply { textSize = r })
        c.drawText(f.entry.title, x + 30f * k, y + 7f * k, titleTxt)
        val tw = titleTxt.measureText(f.entry.title)
        val ruTxt = if (f.entry.noMhr) "нет перевода" else f.entry.ru
        // The translation starts 6k after the measured title width; items without a translation
        // show the fixed "no translation" text instead.
        c.drawText("— $ruTxt", x + 36f * k + tw, y + 7f * k, listTxt)
    }

    // Подпись в правом нижнем углу
    val credit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PINK.toArgb(); textSize = 14f * k; textAlign = Paint.Align.RIGHT }
    // The credit is right-aligned 14k from the right edge and 12k above the bottom.
    c.drawText("Мо тиде? · lab.example", out.width - 14f * k, out.height - 12f * k, credit)
    return out
}

/**
 * Any exception during decoding, rotation or scaling turns into null, which the gallery picker
 * treats as nothing to analyse.
 */
fun loadBitmap(ctx: Context, uri: Uri): Bitmap? = runCatching {
    // On API 28 and later ImageDecoder is used with the software allocator, so the bitmap can be
    // drawn onto a software Canvas; a sample size of 2 halves each side while decoding.
    val bmp = if (Build.VERSION.SDK_INT >= 28) {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        ImageDecoder.decodeBitmap(src) { d, _, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            d.setTargetSampleSize(2)
        }
    } else {
        // Older versions decode at full size and then open the stream a second time to read the
        // EXIF orientation.
        val raw = ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val rot = runCatching {
            val o = ctx.contentResolver.openInputStream(uri)!!.use { s ->
                ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            // EXIF values 3, 6 and 8 become 180, 90 and 270 degrees; every other value, mirrored
            // ones included, is treated as no rotation, and a failed read also gives 0.
            when (o) { 3 -> 180; 6 -> 90; 8 -> 270; else -> 0 }
        }.getOrDefault(0)
        if (rot != 0) {
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        } else raw
    }
    // The longest side is capped at 1600 px: 4000×3000 gives s = 0.4 and 1600×1200, while smaller
    // images keep their size.
    val maxSide = 1600f
    val s = maxSide / maxOf(bmp.width, bmp.height)
    if (s < 1f) bmp.scale((bmp.width * s).toInt(), (bmp.height * s).toInt()) else bmp
}.getOrNull()

/**
 * Writes a JPEG through MediaStore and reports success; any exception, including a null insert or
 * a null stream hitting !!, gives false.
 */
fun saveToGallery(ctx: Context, bmp: Bitmap): Boolean = runCatching {
    val cv = ContentValues().apply {
        // The millisecond timestamp in the name gives each save a distinct file name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "mut-kamera-${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from API 29; on older versions the file goes to MediaStore's
        // default images location.
        if (Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Мо тиде")
        }
    }
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
    // JPEG quality 92; the stream is closed by use even if compress throws.
    ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    true
}.getOrDefault(false)

/**
 * Writes the image to one fixed cache file, overwritten on each share, and opens a share chooser
 * with the image and the text.
 */
fun share(ctx: Context, bmp: Bitmap, text: String) {
    val dir = File(ctx.cacheDir, "shots").apply { mkdirs() }
    val file = File(dir, "mut-kamera.jpg")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    // The authority string has to match a FileProvider declared for this package, otherwise
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, "ru.cymeno.marikamera.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        // The read grant lets the chosen app open the content URI without any storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, "Поделиться"))
}

// The DefSheet composable: a modal bottom sheet that lists a word's stress, senses and examples.

// ---------- лист значения ----------
@Composable
fun DefSheet(e: Entry, onClose: () -> Unit) {
    // Entries without a definition show no sheet at all; WordPanel only offers the info button
    // when def is set.
    val d = e.def ?: return
    ModalBottomSheet(onDismissRequest = onClose, containerColor = LINEN, contentColor = INK) {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .navigationBarsPadding().padding(bottom = 16.dp)) {
            // The stressed form falls back to the plain word when it is blank.
            Text(d.stress.ifBlank { e.word }, color = INK, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Text(e.ruStress, color = RED, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            d.senses.forEachIndexed { i, sn ->
                Row {
                    Text("${i + 1}. ", color = RED, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The sense label is prefixed only when it is not blank, followed by a space.
                    Text((if (sn.lab.isNotBlank()) sn.lab + " " else "") + sn.d, color = INK, fontSize = 16.sp)
                }
                // Each usage example is a bullet indented under its sense.
                for (ex in sn.ex) {
                    Text("• ${ex.mhr} — ${ex.ru}", color = MUTE, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 18.dp, top = 4.dp))
                }
                Spacer(Modifier.height(10.dp))
            }
            Text("Источник: ${d.source}", color = MUTE, fontSize = 12.sp)
        }
    }
}

// === ЭКРАНЫ =============================================================

// === Настройки: кеш + информация о приложении ==========================
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
) {
    // Settings: cache size with a clear button guarded by a confirm dialog, then app info and
    // sources.
    val context = LocalContext.current
    val clearDialog = remember { mutableStateOf(false) }
    // The cache size is read once, on first composition, and refreshed only after a clear; changes
    // made elsewhere are not seen until the screen is composed again.
    val cacheBytes = remember { mutableStateOf(CacheTool.size(context)) }
    val cacheResult = remember { mutableStateOf<String?>(null) }
    // A lookup failure or a null version name both give an empty string, which leaves a gap in the
    // about text.
    val versionName = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""

    Column(Modifier.fillMaxSize().background(LINEN)) {
        Kaima(Modifier.fillMaxWidth().statusBarsPadding())
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(R.drawable.ic_back), contentDescription = "Назад",
                modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(12.dp).size(24.dp),
                tint = INK,
            )
            Text("Настройки", color = INK, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            Text("Кеш", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Временные снимки и файлы: ${CacheTool.fmt(cacheBytes.value)}. Модели распознавания не удаляются.",
                color = MUTE, fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            BigBtn(
                text = "Очистить кеш",
                iconId = R.drawable.ic_trash,
                modifier = Modifier.fillMaxWidth(),
                active = true,
                onClick = { clearDialog.value = true },
            )
            // The outcome message stays visible until the screen leaves composition.
            cacheResult.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = RED, fontSize = 14.sp)
            }

            Spacer(Modifier.height(28.dp))
            Text("О приложении", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "«Мо тиде?» " + versionName + " — узнай, как называется предмет по-марийски (луговой марийский). Работает без интернета.",
                color = INK, fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                WARN,
                color = RED,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Слова: «Словарь марийского языка» в 10 т. (МарНИИЯЛИ); часть слов — из онлайн-словарей FU-Lab и др. (помечены «проверить»).",
                color = MUTE, fontSize = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text("Снимки сохраняются в галерею: Pictures/Мо тиде", color = MUTE, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("NorthwindStudio", color = MUTE, fontSize = 13.sp)
        }
        // Settings shows only the ornament at the bottom, with no ad banner.
        Column(Modifier.navigationBarsPadding()) { TowelEnd() }
    }

    // The dialog reports success only if the re-measured size is zero, whatever CacheTool.clear
    // returned; the freed amount is shown only in that case.
    if (clearDialog.value) {
        AlertDialog(
            onDismissRequest = { clearDialog.value = false },
            title = { Text("Очистить кеш?") },
            text = {
                Text(
                    "Будут удалены временные снимки (${CacheTool.fmt(cacheBytes.value)}). " +
                    "Сохранённые в галерею фото и модели останутся.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val freed = CacheTool.clear(context)
                    cacheBytes.value = CacheTool.size(context)
                    cacheResult.value = if (cacheBytes.value == 0L)
                        "Кеш очищен: ${CacheTool.fmt(freed)}"
                    else "Не удалось очистить кеш"
                    clearDialog.value = false
                }) { Text("Очистить") }
            },
            dismissButton = {
                TextButton(onClick = { clearDialog.value = false }) { Text("Отмена") }
            },
            containerColor = LINEN,
        )
    }
}

// ===================== Settings =====================
private fun readCacheBytes(state: MutableState<Long>): Long {
    return state.value
}

internal fun setCacheBytes(state: MutableState<Long>, l: Long) {
    state.value = l
}

private fun readClearDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setClearDialog(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readCacheResult(state: MutableState<String>): String {
    return state.value
}

internal fun setCacheResult(state: MutableState<String>, s: String) {
    state.value = s
}

// ===================== Loader =====================
private fun setDictionary(state: MutableState<Dictionary>, dictionary: Dictionary) {
    state.value = dictionary
}

private fun setCrash(state: MutableState<String>, s: String) {
    state.value = s
}

// ===================== App =====================
private fun setScreen(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

private fun setResult(state: MutableState<Pair<Bitmap, List<Found>>>, pair: Pair<Bitmap, List<Found>>) {
    state.value = pair
}

private fun setRecognizer(state: MutableState<Recognizer>, recognizer: Recognizer) {
    state.value = recognizer
}

private fun setPendingScreen(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

// ===================== Markers =====================
private fun readOnSelect(state: State<out (Int) -> Unit>): (Int) -> Unit {
    return state.value
}

private fun readOnTransform(state: State<out (Offset, Float, Offset) -> Unit>): (Offset, Float, Offset) -> Unit {
    return state.value
}

private fun readOnDoubleTap(state: State<out () -> Unit>): () -> Unit {
    return state.value
}

// ===================== WordPanel =====================
private fun setSheet(state: MutableState<Entry>, entry: Entry) {
    state.value = entry
}

// ===================== LiveCamera =====================
private fun setLiveFrame(state: MutableState<Frame?>, frame: Frame) {
    state.value = frame
}

private fun setLiveEntry(state: MutableState<Entry?>, entry: Entry) {
    state.value = entry
}

private fun setLiveTitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPanelHeight(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

// ===================== ResultView =====================
internal fun setSelected(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setScale(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

/**
 * Never returns normally; declaring a return type lets a call stand in a throw expression.
 */
private fun rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}

/**
 * Store link appended to every shared text through SHARE_TAIL.
 */
const val APP_LINK = "https://play.google.com/store/apps/details?id=ru.cymeno.marikamera"
const val SHARE_TAIL = "Мо тиде? — марийская камера-словарь. Скачать: $APP_LINK"
/**
 * Disclaimer shown on the home screen and in settings.
 */
const val WARN = "Распознавание может ошибаться. Проверяйте перевод."

// Шрифт Golos в трёх начертаниях.
val GOLOS = FontFamily(
    Font(R.font.golos_400, FontWeight.Normal),
    Font(R.font.golos_500, FontWeight.Medium),
    Font(R.font.golos_700, FontWeight.Bold),
)

/** Лоадер: загружает словарь в фоновом потоке. До готовности — индикатор загрузки,
 *  при ошибке — экран сбоя. */
@Composable
fun Loader() {
    // Loads the dictionary once per Loader instance, shows a spinner until then, and on failure
    // shows the error text.
    val ctx = LocalContext.current
    var dict by remember { mutableStateOf<Dictionary?>(null) }
    var crash by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Dictionary.load blocks, so it runs on a plain thread; both outcomes are posted to the
        // main executor, so the state is only written on the UI thread.
        thread {
            try {
                val d = Dictionary.load(ctx)
                ContextCompat.getMainExecutor(ctx).execute { dict = d }
            } catch (e: Throwable) {
                // The failure is written to the crash log before its text is shown.
                CrashLog.write(ctx, "Словарь не загрузился", e)
                ContextCompat.getMainExecutor(ctx).execute { crash = e.toString() }
            }
        }
    }
    when {
        // The dictionary is checked first, so once loading succeeds the crash branch is never
        // reached.
        dict != null -> App(dict!!)
        // Closing finishes the activity only when the context is an Activity; otherwise the button
        // does nothing.
        crash != null -> CrashScreen(crash!!) { (ctx as? Activity)?.finish() }
        else -> Box(Modifier.fillMaxSize().background(LINEN), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = RED)
        }
    }
}

// Shows the crash text of the previous launch with buttons to copy it and to close the screen.
@Composable
fun CrashScreen(text: String, onClose: () -> Unit) {
    // Full-screen error page: scrollable text, a copy button and a close button.
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(LINEN).padding(20.dp).padding(top = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("Прошлый запуск завершился сбоем", color = RED, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Сделайте скриншот или скопируйте текст и пришлите разработчику.", color = INK, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the text all height left above the buttons and scrolls it, so the
        // buttons stay visible for long traces.
        Text(text, color = INK, fontSize = 11.sp, modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Copies the whole text to the clipboard as plain text labelled "crash" and confirms
            // with a short toast.
            Button(onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("crash", text))
                Toast.makeText(ctx, "Скопировано", Toast.LENGTH_SHORT).show()
            }, colors = ButtonDefaults.buttonColors(containerColor = RED)) { Text("Скопировать") }
            OutlinedButton(onClick = onClose) { Text("Закрыть") }
        }
    }
}

// --- Декоративная полоса орнамента ---
@Composable
fun OrnamentStrip(modifier: Modifier = Modifier.fillMaxWidth().height(12.dp)) { BandRow(modifier) }

/** Экраны приложения. */
enum class Screen { HOME, LIVE, SHOOT, RESULT, SETTINGS }

/** Главный экран: вместо бэкстека — одна переменная состояния. */
@Composable
fun App(dict: Dictionary) {
    // Root of the loaded app: one Screen state instead of a back stack, plus the last result, a
    // busy flag, the photo recognizer and the permission state.
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Null until the first analysis finishes; the RESULT branch shows nothing while it is null.
    var result by remember { mutableStateOf<Pair<Bitmap, List<Found>>?>(null) }
    // While true, a shaded overlay with a spinner is drawn over the current screen.
    var busy by remember { mutableStateOf(false) }

    // Фото-распознаватель создаётся на фоновом потоке и передаётся
    // в состояние на главном потоке; освобождается при выходе из композиции.
    var recognizer by remember { mutableStateOf<Recognizer?>(null) }
    // The photo recognizer is built on a plain thread and delivered on the main thread; until it
    // arrives, or if building fails, detect is skipped and analyses return empty lists.
    LaunchedEffect(Unit) {
        thread {
            val created = try {
                Recognizer(context, dict, false)
            } catch (t: Throwable) {
                CrashLog.write(context, "Recognizer(photo) init failed", t)
                null
            }
            ContextCompat.getMainExecutor(context).execute { recognizer = created }
        }
    }
    // Closes whichever recognizer is in state when App leaves composition.
    DisposableEffect(Unit) { onDispose { recognizer?.close() } }

    // Доступ к камере: права и экран, на который перейти после выдачи разрешения.
    var hasCamera by remember {
        // The initial value comes from checkSelfPermission when App is first composed; later
        // changes arrive only through the launcher callback.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var pendingScreen by remember { mutableStateOf<Screen?>(null) }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCamera = granted
        // A grant moves to the stored target screen; a denial leaves the user on the current
        // screen.
        if (granted) pendingScreen?.let { screen = it }
    }

    // Распознавание снимка на фоновом потоке; результат показывается на экране RESULT.
    fun analyze(bitmap: Bitmap) {
        busy = true
        thread {
            // A null recognizer gives an empty list through orEmpty.
            val found = recognizer?.detect(bitmap).orEmpty()
            ContextCompat.getMainExecutor(context).execute {
                result = bitmap to found
                screen = Screen.RESULT
                busy = false
                // Every finished analysis counts towards the interstitial cadence.
                Ads.recognitions += 1
            }
        }
    }

    // Переход на экран камеры; без разрешения сначала запрашиваем его.
    fun go(target: Screen) {
        // Camera screens are entered directly when permission is known; otherwise the target waits
        // in pendingScreen for the request result.
        if (hasCamera) {
            screen = target
        } else {
            pendingScreen = target
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Системный пикер фото: только изображения.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { loadBitmap(context, it)?.let { bmp -> analyze(bmp) } } }
    // Opens the system picker limited to images; a cancelled pick gives a null URI and a failed
    // decode gives a null bitmap, and in both cases nothing happens.
    val pick = {
        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Жест «назад» пошагово: результат → прицел, остальные экраны → меню.
     * На меню не перехватывается — тогда стандартное поведение.
     */
    BackHandler(enabled = screen != Screen.HOME) {
        // RESULT goes back to the photo camera and every other screen goes back home; the handler
        // is off at HOME, so the system back action applies there.
        screen = when (screen) {
            Screen.RESULT -> Screen.SHOOT
            else -> Screen.HOME
        }
    }

    // First-run warning — one-time, persisted in SharedPreferences.
    val prefs = remember { context.getSharedPreferences("app", Context.MODE_PRIVATE) }
    // The warning shows until the "warn_shown" preference is true.
    var showWarning by remember {
        mutableStateOf(!prefs.getBoolean("warn_shown", false))
    }

    if (showWarning) {
        // onDismissRequest does nothing, so tapping outside or pressing back keeps the dialog;
        // only the button writes the flag, with apply, and hides the dialog.
        AlertDialog(
            onDismissRequest = { /* ack via the OK button only */ },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = RED),
                    onClick = {
                        prefs.edit().putBoolean("warn_shown", true).apply()
                        showWarning = false
                    }
                ) { Text("Продолжить — ", color = Color.White, fontWeight = FontWeight.Bold) }
            },
            icon = { Text("⚠", color = RED) },
            title = { Text("Для ознакомления!", color = INK, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Приложение создано для мари, которые изучают родной " +
                        "язык и находятся вне родных мест, где их окружают " +
                        "исключительно носители русского языка.\n" +
                        "Оно вряд ли вам понадобиться, если вы знаете язык хорошо!\n\n" +
                        "Распространяется без гарантий, менять или прекратить " +
                        "поддержку можем ознакомительного пользования разработчик и " +
                        "издатель приложения c @dev_sample.",
                    color = INK,
                )
            },
            containerColor = LINEN
        )
    }

    // The screen content is composed first and the busy overlay after it, so the overlay is drawn
    // on top.
    Box(Modifier.fillMaxSize().background(LINEN), contentAlignment = Alignment.TopStart) {
        // LIVE and SHOOT share one branch and one LiveCamera call, so switching modes recomposes
        // the same instance and keeps its remembered state and camera binding. A null result on
        // RESULT shows an empty screen.
        when (screen) {
            Screen.HOME -> Home(
                onLive = { go(Screen.LIVE) },
                onShoot = { go(Screen.SHOOT) },
                onGallery = pick,
                onSettings = {screen = Screen.SETTINGS },
            )

            Screen.SETTINGS -> {

                SettingsScreen(
                    onBack = { screen = Screen.HOME },
                )
            }

            // One camera screen for both modes.
            Screen.LIVE, Screen.SHOOT -> LiveCamera(
                ctx = context,
                dict = dict,
                live = screen == Screen.LIVE,
                onShot = { bmp -> analyze(bmp) },
                onGallery = pick,
                onBack = { screen = Screen.HOME },
                onMode = { screen = if (screen == Screen.LIVE) Screen.SHOOT else Screen.LIVE },
            )
            // "Again" may first show an interstitial, then returns to photo mode.
            Screen.RESULT -> result?.let { (bmap, found) ->
                ResultView(
                    bmp = bmap,
                    items = found,
                    onAgain = {
                        // «Попробовать ещё» — возврат в прицел после межстраничной рекламы.
                        Ads.maybeInterstitial(context as? Activity) { screen = Screen.SHOOT }
                    },
                    onBack = { screen = Screen.HOME },
                )
            }
        }

        // The overlay covers the whole screen with SHADE and a centred spinner.
        if (busy) {
            Box(Modifier.fillMaxSize().background(SHADE), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = RED)
            }
        }
    }
}

/**
 * Слой меток над фото или превью: рисует drawMarkers, тап выбирает метку под пальцем,
 * с [onTransform] щипок и сдвиг масштабируют фото, двойной тап вызывает [onDoubleTap].
 * Фото в результате вписано (Fit), живое превью заполняет экран с обрезкой (FILL_CENTER).
 */
@Composable
fun Markers(
    frame: Frame,
    selected: Int,
    bottomInset: Float,
    onSelect: (Int) -> Unit,
    showLabels: Boolean = true,
    zoom: Float = 1f,
    pan: Offset = Offset.Zero,
    onTransform: ((Offset, Float, Offset) -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
    protocolV: Float = 0f,
) {
    // The pointerInput blocks restart only when fit changes, so they read the callbacks through
    // updated state to always call the latest lambdas.
    val select = rememberUpdatedState(onSelect)
    val transform = rememberUpdatedState(onTransform)
    val doubleTap = rememberUpdatedState(onDoubleTap)
    val d = LocalDensity.current
    // With a transform handler the frame is fitted whole (result photo); without one it fills and
    // crops like the live preview.
    val fit = onTransform != null
    val topInset = WindowInsets.statusBars.getTop(d).toFloat()
    // The cache holds the last marker placement per frame and radius; positions holds the marker
    // centres from the last draw, used for hit-testing taps.
    val cache = remember { HashMap<Triple<Frame, Int, Int>, List<Triple<Int, Float, Float>>>() }
    val positions = remember { mutableListOf<Pair<Int, Offset>>() }
    val measurer = rememberTextMeasurer()
    Canvas(
        Modifier.fillMaxSize()
            .pointerInput(fit) {
                // A tap selects the nearest marker if it is within 24 dp of the finger; farther
                // taps are ignored. Double tap is enabled only if a handler existed when this
                // block started.
                detectTapGestures(
                    onDoubleTap = if (doubleTap.value != null) { _ -> doubleTap.value?.invoke() } else null,
                ) { p ->
                    val hit = with(d) { 24.dp.toPx() }
                    positions.minByOrNull { (it.second - p).getDistance() }
                        ?.takeIf { (it.second - p).getDistance() <= hit }
                        ?.let { select.value(it.first) }
                }
            }
            .then(if (fit) Modifier.pointerInput(Unit) {
                // Pinch and pan are detected only in fit mode and forwarded as centroid, zoom
                // factor, pan.
                detectTransformGestures { centroid, panChange, zoomChange, _ ->
                    transform.value?.invoke(centroid, zoomChange, panChange)
                }
            } else Modifier),
    ) {
        // In fit mode the top limit is 0; in live mode null makes drawMarkers use the status bar
        // plus 76 dp. The bottom limit adds protocolV to the panel height.
        drawMarkers(
            fit, frame, zoom, pan, selected, showLabels, d, if (fit) 0f else null, topInset,
            bottomInset + protocolV, cache, positions, 1f, measurer,
        )
    }
}

// Draws the selected outline, the item boxes and the numbered markers over the photo,
// and caches the marker placement per frame and marker radius.
private fun DrawScope.drawMarkers(
    fit: Boolean,
    f: Frame, sc: Float, pan: Offset, sel: Int, showBoxes: Boolean,
    d: Density, shellTop: Float?, topInset: Float, bottomInset: Float,
    cache: HashMap<Triple<Frame, Int, Int>, List<Triple<Int, Float, Float>>>,
    positions: MutableList<Pair<Int, Offset>>, selScale: Float,
    measurer: TextMeasurer,
) {
    // Fit takes the smaller scale (letterbox) and fill the larger (crop). For a 1080×2000 view and
    // a 480×640 frame, fill gives k = max(2.25, 3.125) = 3.125 and the image is 1500 px wide; fit
    // gives k = 2.25 and a 1440 px high image.
    val k = if (fit) min(size.width / f.w, size.height / f.h) else max(size.width / f.w, size.height / f.h)
    val s = k * sc
    // Offset of the image's left edge: the centring offset and the zoom about the view centre,
    // then the pan. With sc = 1 it is only the centring: (1080 − 1500) / 2 = −210 in the fill
    // example.
    val ox = (size.width - f.w * k) / 2f * sc + size.width / 2f * (1f - sc) + pan.x
    val oy = (size.height - f.h * k) / 2f * sc + size.height / 2f * (1f - sc) + pan.y
    // hasSel is false for −1 or any index outside the items.
    val hasSel = sel in f.items.indices

    (if (showBoxes) f.items.getOrNull(sel)?.outline else null)?.let { o ->
        val p = Path()
        var i = 0
        // The outline is a flat array of segments x1, y1, x2, y2; fewer than four leftover values
        // are ignored.
        while (i + 3 < o.size) {
            p.moveTo(ox + o[i] * s, oy + o[i + 1] * s)
            p.lineTo(ox + o[i + 2] * s, oy + o[i + 3] * s)
            i += 4
        }
        val osw = with(d) { 1.2f.dp.toPx() }
        // A wider translucent black stroke under the white one keeps the outline visible on light
        // and dark backgrounds.
        drawPath(p, Color.Black.copy(0.3f), style = Stroke(osw * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(p, Color.White, style = Stroke(osw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // The selected box is opaque white and thicker; the others are 15% white when something is
    // selected and 30% otherwise.
    if (showBoxes) f.items.forEachIndexed { i, it ->
        val b = it.box ?: return@forEachIndexed
        val isSel = i == sel
        drawRoundRect(
            color = if (isSel) Color.White else Color.White.copy(alpha = if (hasSel) 0.15f else 0.3f),
            topLeft = Offset(ox + b.left * s, oy + b.top * s),
            size = Size(b.width() * s, b.height() * s),
            cornerRadius = CornerRadius(with(d) { 14.dp.toPx() }),
            style = Stroke(with(d) { (if (isSel) 1.2f else 0.8f).dp.toPx() }),
        )
    }

    // обычные (не выбранные) метки — обычным экранным размером, не раздуваются вместе с фото
    val r = with(d) { 10.5f.dp.toPx() }
    // shellBottom is the top limit for markers: 0 in fit mode, below the status bar and top bar in
    // live mode.
    val shellBottom = shellTop ?: (topInset + with(d) { 76.dp.toPx() })
    val safeBottom = size.height - bottomInset
    val gap = with(d) { 6.dp.toPx() }
    // Markers stay at least gap above the bottom limit.
    val labelRelaxed = safeBottom - gap
    // The marker radius plus 25% is converted to image pixels, so placement spacing follows the
    // zoom: r = 31.5 px at s = 3.125 gives 12.6, key 12. A zoom that changes the integer key
    // triggers a new placement.
    val scrR = 1.25f * r / s
    val key0 = Triple(f, scrR.toInt(), 0)
    // On a miss the cache is cleared before storing, so it never holds more than one placement.
    val base = cache[key0] ?: placeImage(f.items, f.w.toFloat(), f.h.toFloat(), scrR).also {
        cache.clear(); cache[key0] = it
    }
    // Markers may not start above the top limit plus one radius.
    val minY = shellBottom + r
    positions.clear()
    // Image positions are projected to the screen and clamped: x keeps the circle inside the
    // width, and y stays between minY and the bottom limit minus r, where max keeps the range
    // valid when the panel leaves less room than that.
    base.mapTo(positions) { (i, cx, cy) ->
        val px = (ox + cx * s).coerceIn(r, size.width - r)
        val py = (oy + cy * s).coerceIn(minY, max(minY, labelRelaxed - r))
        i to Offset(px, py)
    }

    // the selected marker is drawn last, on top of the others
    positions.sortedBy { it.first == sel }.forEach { (i, c) ->
        val isSel = i == sel
        // The selected marker is 1.2 times larger (times selScale) and gets a white ring at 1.55
        // times its radius.
        val rr = if (isSel) 1.2f * r * selScale else r
        // With a selection, the other markers are dimmed to 55% alpha.
        val alpha = if (!hasSel || isSel) 1f else 0.55f
        if (isSel) {
            val hw = with(d) { 1.5f.dp.toPx() }
            drawCircle(Color.White, radius = rr * 1.55f, center = c,
                style = Stroke(hw))
        }
        // Selected markers are red with a light rim; the others are light with a red rim.
        drawCircle((if (isSel) RED else LINEN).copy(alpha = alpha), radius = rr, center = c)
        drawCircle((if (isSel) LINEN else RED).copy(alpha = alpha), radius = rr, center = c,
            style = Stroke(with(d) { 1.5f.dp.toPx() }))
        // The number is measured again for each marker on every draw and centred on the marker
        // using the measured size.
        val num = measurer.measure(
            "${i + 1}",
            TextStyle(
                color = (if (isSel) LINEN else RED).copy(alpha = alpha),
                fontSize = if (isSel) 12.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GOLOS,
            ),
        )
        drawText(num, topLeft = Offset(c.x - num.size.width / 2f, c.y - num.size.height / 2f))
    }
}

/**
 * Shows the current word large with its translation and an info button, then a two-column grid of
 * all found items that the user can tap to select.
 */
@Composable
fun WordPanel(items: List<Found>, selectedIndex: Int, entry: Entry?,
              onSelect: (Int) -> Unit, placeholder: String, compact: Boolean = false) {
    // The entry whose definition sheet is open; null means no sheet.
    var sheet by remember { mutableStateOf<Entry?>(null) }
    // Dismissing the sheet resets the state to null, which removes it.
    sheet?.let { e -> DefSheet(e) { sheet = null } }   // толкование, всплывает поверх

    val scroll = rememberScrollState()
    Column(Modifier.fillMaxWidth()
        .padding(horizontal = 22.dp, vertical = 6.dp)) {

        // Основная полоса: одно слово во всю ширину, тап на иконку → толкование.
        Box(Modifier.fillMaxWidth().heightIn(min = 96.dp), contentAlignment = Alignment.CenterStart) {
            // The placeholder shows when there is no entry, for example before anything has been
            // recognised.
            if (entry == null) {
                Text(placeholder, color = MUTE, fontSize = 17.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // номер «№ k · N слов»
                        if (selectedIndex >= 0 && items.size > 1)
                            // The counter appears only with a valid selection and more than one
                            // item, with the noun agreeing with the count through plural.
                            Text("№ ${selectedIndex + 1} · ${items.size} ${plural(items.size)}",
                                color = MUTE, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AutoText(entry.title, INK, if (compact) 46f else 58f, 14f, FontWeight.Bold,
                                Modifier.weight(1f))
                            // слово требует проверки — помечаем ⚠
                            if (entry.needsCheck && !entry.noMhr)
                                Text(" ⚠", color = RED, fontSize = 15.sp)
                        }
                        // Without a translation a fixed note replaces the stressed Russian form.
                        if (entry.noMhr) Text("нет перевода", color = MUTE, fontSize = 15.sp)
                        else AutoText(entry.ruStress, RED, 22f, 11f, FontWeight.Medium)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Круглая кнопка толкования
                    if (entry.def != null) {
                        Box(Modifier.size(38.dp).clip(CircleShape)
                                .border(1.5.dp, INK, CircleShape)
                                .clickable { sheet = entry },
                            contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_info), "Толкование",
                                modifier = Modifier.size(22.dp), tint = INK)
                        }
                    }
                }
            }
        }

        // Нарезка найденных слов — 2 колонки; под словом — перевод (ru).
        if (items.isNotEmpty()) {
            LaunchedEffect(selectedIndex) {
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE1DAD4)))
            Spacer(Modifier.height(4.dp))
            // idx = row × 2 + col gives back the original index: row 2, column 1 is item 5.
            items.chunked(2).forEachIndexed { row, pair ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    pair.forEachIndexed { col, f ->
                        val idx = row * 2 + col
                        val sel = idx == selectedIndex
                        Row(Modifier.weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onSelect(idx) }
                                .padding(horizontal = 2.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Номер ячейки — фиксированной ширины.
                            Text("${idx + 1}", modifier = Modifier.width(22.dp),
                                color = RED, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Column(Modifier.weight(1f)) {
                                AutoText(f.entry.title,
                                    if (sel) RED else INK, 17f, 11f, FontWeight.Bold)
                                Text(if (f.entry.noMhr) "нет перевода" else f.entry.ru,
                                    color = MUTE, fontSize = 12.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = false,
                                    lineHeight = 14.sp)
                            }
                        }
                    }
                    // An odd last row gets a weighted spacer, so its single cell keeps half width.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Chooses the Russian noun form for n: 1, 21 and 101 take the first form; 2–4 and 22–24 the
 * second; 11–14 fail both checks and take the third, as do 0 and 5–20.
 */
fun plural(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "предмет"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "предмета"
    else -> "предметов"
}

/** Лист-«полотенце»: скруглённый верх, фон LINEN. */
fun Modifier.towelSheet() = this
    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
    .background(LINEN)

/** Крупная скруглённая кнопка с иконкой и необязательной подписью. */
@Composable
fun BigBtn(text: String, iconId: Int, modifier: Modifier, active: Boolean, onClick: () -> Unit) {
    // Активная кнопка: сплошной красный фон и светлый текст, иначе обводка цветом INK и такой же текст.
    val fg = if (active) LINEN else INK
    // Active buttons are red with light content; inactive ones are transparent with an INK border
    // and content.
    Row(
        modifier = modifier.heightIn(min = 50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (active) RED else Color.Transparent)
            .border(1.5.dp, if (active) RED else INK, RoundedCornerShape(25.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // An empty text gives an icon-only button, and the icon then has no content description.
        Icon(painterResource(iconId), if (text.isNotEmpty()) text else null, Modifier.size(18.dp), fg)
        if (text.isNotEmpty()) Spacer(Modifier.width(6.dp))
        // The label can shrink from 14 down to 8 sp, and fill = false keeps short labels centred.
        if (text.isNotEmpty()) AutoText(text, fg, 14f, 8f,
            if (active) FontWeight.Bold else FontWeight.Medium, Modifier.weight(1f, fill = false))
    }
}

// The top bar: a round back button, an optional
// caption, and an optional chip that shows the current title.

@Composable
fun TopBar(
    onBack: () -> Unit,
    title: String?,
    onChipClick: (() -> Unit)?,
    showGreeting: Boolean = false,
    dark: Boolean = false,
) {
    // The light variant adds status bar padding and shaded round buttons for use over the camera;
    // the dark variant, used by ResultView, skips the padding because the strip above it already
    // pads.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!dark) Modifier.statusBarsPadding() else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (dark) Color.Transparent else SHADE)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "Назад",
                    modifier = Modifier.size(24.dp),
                    tint = if (dark) INK else Color.White,
                )
            }

            if (showGreeting) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "Мо тиде?",
                    color = if (dark) INK else Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.weight(1f))

            // The chip shows only when both a title and a click handler are given.
            if (title != null && onChipClick != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(SHADE)
                        .border(1.dp, LINEN.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                        .clickable { onChipClick() }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        painter = painterResource(
                            if (title == "Фото") R.drawable.ic_camera else R.drawable.ic_live
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = LINEN,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The listed emoji prefixes are removed if present; other titles pass through
                    // unchanged.
                    Text(title.replace("📷 ", "").replace("◉ ", ""), color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }
}

// Runs once the camera provider is ready: binds preview and live analysis to the lifecycle.
private fun startCamera(
  providerFuture: ListenableFuture<ProcessCameraProvider>,
  analysisExecutor: ExecutorService,
  owner: LifecycleOwner,
  view: PreviewView,
  lastBitmap: Array<Bitmap?>,
  liveModeState: State<Boolean>,
  recognizer: Array<Recognizer?>,
  context: Context,
  dictionary: Dictionary,
  smoother: Smoother,
  liveFrameState: MutableState<Frame?>,
  liveEntryState: MutableState<Entry?>,
) {
  // get() does not block here, because this runs in the future's completion listener.
  val provider = providerFuture.get()

  // Shared resolution selection so preview and analysis views map consistently.
  val resolutionSelector = ResolutionSelector.Builder()
    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
    .build()

  val preview = Preview.Builder()
    .setResolutionSelector(resolutionSelector)
    .build()
    .also {
      it.setSurfaceProvider(view.surfaceProvider)
    }

  // Only the newest frame is kept, so frames that arrive while one is still being recognised are
  // dropped instead of queued.
  val analysis = ImageAnalysis.Builder()
    .setResolutionSelector(resolutionSelector)
    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
    // Request RGBA_8888 frames.
    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
    .build()

  // The analyzer runs on the single-thread executor, so frames, recognizer creation and the
  // smoother are only touched in order on that thread.
  analysis.setAnalyzer(analysisExecutor) { proxy ->
    // Produce an upright bitmap that matches what camera preview displays.
    val bitmap = try {
      upright(proxy)
    } finally {
      proxy.close()
    }
    // The newest frame is stored in both modes, so the shutter always has a recent frame.
    lastBitmap[0] = bitmap

    // In photo mode analysis stops after storing the frame, so no recognition runs and no state is
    // published.
    if (!liveModeState.value) {
      return@setAnalyzer
    }

    // The live recognizer is created lazily on the analysis thread.
    if (recognizer[0] == null) {
      recognizer[0] = try {
        Recognizer(context, dictionary, true)
      } catch (e: Throwable) {
        CrashLog.write(context, "Recognizer(live) init failed", e)
        null
      }
    }

    // Recognition errors give an empty list, so a failing frame clears the markers rather than
    // stopping the analyzer.
    val recognitions = runCatching { recognizer[0]?.detect(bitmap) ?: emptyList() }
      .getOrDefault(emptyList())
    // Only the first recognition goes to the smoother, with the current time; a null result keeps
    // the previously shown entry.
    val best = recognitions.firstOrNull()
    val smoothed = smoother.push(best?.entry, System.currentTimeMillis())
    // The frame carries the upright bitmap's size, so drawMarkers scales item coordinates in that
    // pixel space.
    ContextCompat.getMainExecutor(context).execute {
      setLiveFrame(
        liveFrameState,
        Frame(w = bitmap.width, h = bitmap.height, items = recognitions)
      )
      if (smoothed != null) {
        setLiveEntry(liveEntryState, smoothed)
      }
    }
  }

  // unbindAll clears any earlier use cases on the provider before binding, for example when the
  // factory runs again.
  provider.unbindAll()
  // The back camera is bound to the owner's lifecycle, so CameraX starts and stops it with that
  // lifecycle.
  provider.bindToLifecycle(
    owner,
    CameraSelector.DEFAULT_BACK_CAMERA,
    preview,
    analysis,
  )
}

private fun readFrame(state: MutableState<Frame?>): Frame? = state.value

private fun readEntry(state: MutableState<Entry?>): Entry? = state.value

private fun readString(state: MutableState<String>): String = state.value

private fun readFloat(state: MutableFloatState): Float = state.floatValue

/**
 * Result screen: the photo with pins, the list of found words and the action buttons.
 */
@Composable
fun ResultView(bmp: Bitmap, items: List<Found>, onAgain: () -> Unit, onBack: () -> Unit) {
    // The first item is preselected when any exist, else −1 for no selection.
    val selected = remember { mutableIntStateOf(if (items.isNotEmpty()) 0 else -1) }
    // scale stays between 1 and 5, offset is the pan in pixels, and containerSize is the photo
    // box's size used for the zoom limits.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    Column(modifier = Modifier.fillMaxSize().background(LINEN)) {
        Kaima(Modifier.fillMaxWidth().statusBarsPadding())
        // Dark top bar with the app title and no mode chip.
        TopBar(onBack, null, null, true, true)

        // Responsive layout: landscape shows the photo on the left and the
        // word panel on the right; portrait stacks them.
        val conf = LocalConfiguration.current
        // Landscape puts the photo and the panel side by side; compact depends on width divided by
        // font scale, so 360 dp at scale 1.1 gives about 327 and switches to icon-only buttons.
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
                            // The initial pass and requireUnconsumed = false let a pinch start
                            // even when the finger lands on a marker that handles presses.
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            do {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                if (zoom != 1f || pan != Offset.Zero) {
                                    val oldS = scale.floatValue
                                    // The new scale is clamped to 1..5 and applied is the ratio
                                    // actually used: at scale 4 a 1.5 pinch gives 6, clamped to 5,
                                    // so applied is 1.25.
                                    val newS = (oldS * zoom).coerceIn(1f, 5f)
                                    val applied = newS / oldS
                                    val cx = containerSize.value.width / 2f
                                    val cy = containerSize.value.height / 2f
                                    val centroid = event.calculateCentroid()
                                    // The old offset is scaled by the applied ratio, shifted by
                                    // the centroid relative to the scaled centre, then moved by
                                    // the pan.
                                    var off = offset.value * applied +
                                        (centroid - Offset(cx, cy) * applied) + pan
                                    // The pan is limited to half the container times (scale − 1),
                                    // so the photo edges never move inside the box: a 1000 px-wide
                                    // box at scale 2 allows ±500 px.
                                    val maxX = cx * (newS - 1f)
                                    val maxY = cy * (newS - 1f)
                                    off = Offset(off.x.coerceIn(-maxX, maxX), off.y.coerceIn(-maxY, maxY))
                                    scale.floatValue = newS
                                    offset.value = off
                                    // Only events that zoomed or panned are consumed; a still
                                    // touch is left for the marker layer.
                                    event.changes.forEach { it.consume() }
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    },
            ) {
                // PhotoBox receives the shared states and returns a composable, which is called
                // with a fill modifier.
                PhotoBox(containerSize, bmp, items, scale, offset, selected)(Modifier.fillMaxSize())
            }
        }

        val panel = @Composable {
            // The panel shows the selected entry, or the placeholder when the selection is −1, and
            // taps in its grid write back to the shared selection.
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
                // In compact mode save and share become icon-only with weight 0.6, while the
                // "again" button keeps weight 1, so it takes about 1/2.2, or 45%, of the row.
                BigBtn(if (compact) "" else "Сохранить", R.drawable.ic_save,
                    Modifier.weight(if (compact) 0.6f else 1f),
                    false,
                    {
                        // The annotated copy is built on the main thread during the click, and
                        // that copy, not the raw photo, is what gets saved.
                        val ok = saveToGallery(ctx, annotate(bmp, items))
                        Toast.makeText(ctx, if (ok) "Сохранено" else "Не удалось сохранить", Toast.LENGTH_SHORT).show()
                    })
                BigBtn(if (compact) "" else "Поделиться", R.drawable.ic_share,
                    Modifier.weight(if (compact) 0.6f else 1f),
                    false,
                    {
                        // Sharing sends the same annotated image plus a numbered list that matches
                        // the marker numbers, followed by the share tail.
                        val annotated = annotate(bmp, items)
                        // Numbered list of the found words in their order.
                        val protocol = items.mapIndexed { i, f ->
                            val rus = if (f.entry.noMhr) "нет перевода" else f.entry.ru
                            "${i + 1}. ${f.entry.title} — $rus"
                        }.joinToString("\n")
                        val text = protocol +
                            "\n\n" + SHARE_TAIL
                        share(ctx, annotated, text)
                    })
                BigBtn("Ещё раз", R.drawable.ic_refresh, Modifier.weight(1f), true, onAgain)
            }
        }

        // Landscape: the photo and a scrollable panel split the width equally.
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
            // Portrait: the photo takes the remaining height and the panel is capped at 55% of the
            // screen, so an 800 dp screen allows at most 440 dp.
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

        // The ornament and the ad sit at the bottom above the navigation bar in both layouts.
        Column(Modifier.navigationBarsPadding().padding(bottom = 4.dp)) {
            TowelEnd()
            AdBanner()
        }
    }
}

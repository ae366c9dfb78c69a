package ru.cymeno.marikamera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

private val AMBER = RED                 // акцент/загрузка
private val DEEP = LINEN                // фон под экранами
private val SHADE = Color(0x99000000)   // полупрозрачное затемнение под индикатором загрузки

/** Главный экран: вместо бэкстека — одна переменная состояния. */
@Composable
fun App(dict: Dictionary) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.HOME) }
    var result by remember { mutableStateOf<Pair<Bitmap, List<Found>>?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Фото-распознаватель создаётся на фоновом потоке и передаётся
    // в состояние на главном потоке; освобождается при выходе из композиции.
    var recognizer by remember { mutableStateOf<Recognizer?>(null) }
    LaunchedEffect(Unit) {
        thread {
            val created = try {
                Recognizer(context, dict, false)
            } catch (t: Throwable) {
                CrashLog.write(context, "Recognizer(photo) init failed", t)
                null
            }
            // Compose state is written back on the main thread. If construction failed, the
            // recognizer stays null and every analysis yields an empty list.
            ContextCompat.getMainExecutor(context).execute { recognizer = created }
        }
    }
    DisposableEffect(Unit) { onDispose { recognizer?.close() } }

    // Доступ к камере: права и экран, на который перейти после выдачи разрешения.
    var hasCamera by remember {
        // Read once on first composition; after that it changes only through the permission
        // callback below.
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
        // When permission is denied, the pending screen is not applied and the current screen
        // stays.
        if (granted) pendingScreen?.let { screen = it }
    }

    // Распознавание снимка на фоновом потоке; результат показывается на экране RESULT.
    fun analyze(bitmap: Bitmap) {
        // While true, the shade overlay covers the screen and the progress indicator is shown.
        busy = true
        thread {
            // With no recognizer, orEmpty gives an empty list, so the RESULT screen still opens
            // with nothing found.
            val found = recognizer?.recognize(bitmap).orEmpty()
            ContextCompat.getMainExecutor(context).execute {
                // The result is stored before switching screens, so the RESULT branch sees a
                // non-null pair.
                result = bitmap to found
                screen = Screen.RESULT
                busy = false
            }
        }
    }

    // Переход на экран камеры; без разрешения сначала запрашиваем его.
    fun go(target: Screen) {
        if (hasCamera) {
            screen = target
        } else {
            pendingScreen = target
            // The screen switch waits for the permission result; pendingScreen carries the target
            // until then.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Системный пикер фото: только изображения.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { loadBitmap(context, it)?.let { bmp -> analyze(bmp) } } }
    // Cancelling the picker gives a null uri, and a null bitmap from loadBitmap skips analysis. In
    // both cases the screen does not change.
    val pick = {
        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Жест «назад» пошагово: результат → прицел, остальные экраны → меню.
     * На меню не перехватывается — тогда стандартное поведение.
     */
    BackHandler(enabled = screen != Screen.HOME) {
        // RESULT always returns to SHOOT, even when the photo came from the picker or LIVE mode.
        screen = when (screen) {
            Screen.RESULT -> Screen.SHOOT
            else -> Screen.HOME
        }
    }

    // First-run warning — one-time, persisted in SharedPreferences.
    val prefs = remember { context.getSharedPreferences("app", Context.MODE_PRIVATE) }
    var showWarning by remember {
        // Stays true until OK is pressed once. After that the "warn_shown" flag keeps the dialog
        // hidden on later launches.
        mutableStateOf(!prefs.getBoolean("warn_shown", false))
    }

    if (showWarning) {
        // An empty onDismissRequest means tapping outside the dialog or pressing back leaves it
        // open.
        AlertDialog(
            onDismissRequest = { /* ack via the OK button only */ },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = AMBER),
                    onClick = {
                        prefs.edit().putBoolean("warn_shown", true).apply()
                        showWarning = false
                    }
                ) { Text("Продолжить — ", color = Color.White, fontWeight = FontWeight.Bold) }
            },
            icon = { Text("⚠", color = RED) },
            title = { Text("Для ознакомления!", color = INDIGO, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Приложение создано для мари, которые изучают родной " +
                        "язык и находятся вне родных мест, где их окружают " +
                        "исключительно носители русского языка.\n" +
                        "Оно вряд ли вам понадобиться, если вы знаете язык хорошо!\n\n" +
                        "Распространяется без гарантий, менять или прекратить " +
                        "поддержку можем ознакомительного пользования разработчик и " +
                        "издатель приложения c @dev_sample.",
                    color = INDIGO,
                )
            },
            containerColor = LINEN
        )
    }

    // The busy overlay is drawn after the screen content, so it sits on top and covers it.
    Box(Modifier.fillMaxSize().background(DEEP), contentAlignment = Alignment.TopStart) {
        when (screen) {
            Screen.HOME -> Home(
                onLive = { go(Screen.LIVE) },
                onShoot = { go(Screen.SHOOT) },
                onPick = pick,
                onSettings = {screen = Screen.SETTINGS },
            )

            Screen.SETTINGS -> {

                SettingsScreen(
                    onBack = { screen = Screen.HOME },
                )
            }

            // One camera screen for both modes.
            Screen.LIVE, Screen.SHOOT -> LiveCamera(
                context = context,
                dict = dict,
                live = screen == Screen.LIVE,
                onShot = { bmp -> analyze(bmp) },
                onPick = pick,
                onBack = { screen = Screen.HOME },
                onToggleMode = { screen = if (screen == Screen.LIVE) Screen.SHOOT else Screen.LIVE },
            )
            // If result is still null, this screen draws nothing.
            Screen.RESULT -> result?.let { (bmap, found) ->
                ResultView(
                    bitmap = bmap,
                    found = found,
                    onBack = {
                        // «Попробовать ещё» — возврат в прицел после межстраничной рекламы.
                        Ads.maybeInterstitial(context as? Activity) { screen = Screen.SHOOT }
                    },
                    onHome = { screen = Screen.HOME },
                )
            }
        }

        if (busy) {
            Box(Modifier.fillMaxSize().background(SHADE), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AMBER)
            }
        }
    }
}

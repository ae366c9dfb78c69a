package ru.cymeno.marikamera

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import kotlin.concurrent.thread

@Composable
private fun AppMain(engine: Recognizer, cloud: CloudAi) {
    val context = LocalContext.current as Context
    // Both casts assume the hosting context is an Activity that is also a LifecycleOwner; any
    // other host throws ClassCastException here.
    val lifecycleOwner = LocalContext.current as LifecycleOwner

    val screen = remember { mutableStateOf(Screen.OPEN) }
    val word = remember { mutableStateOf("") }          // всегда мари
    val conf = remember { mutableStateOf(0) }
    val isCloud = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val captured = remember { mutableStateOf<Bitmap?>(null) }
    val hasKey = remember { mutableStateOf(cloud.hasKey) }

    // Камера (CameraX)
    val lensFacing = remember { mutableStateOf(CameraSelector.LENS_FACING_BACK) }

    val (hasPerm, askPerm) = rememberCameraPermission()
    // Runs once when AppMain enters composition; permission is requested only if it was missing
    // then.
    LaunchedEffect(Unit) { if (!hasPerm) askPerm() }

    // Сохранение в галерею: combined-bitmap (момент + фото + перевод) -> JPEG -> MediaStore.
    fun saveToGallery(frame: Bitmap, caption: String) {
        busy.value = true; error.value = null
        // Encoding and MediaStore I/O run off the main thread; every state change is posted back
        // to the main looper.
        thread {
            try {
                // captured.value is read on the worker thread, not at call time; from GEMINI, onOk
                // has already set it to null, so only the frame and caption are combined.
                val combined = combineForSave(frame, captured.value, caption)
                val resolver = context.contentResolver
                // A millisecond timestamp keeps file names distinct between saves.
                val ts = System.currentTimeMillis()
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "marikamera_$ts.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH is honoured from Android 10 (API 29) on.
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Mo tide")
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                // A null Uri from insert or a null stream trips the !! and lands in the catch
                // below as a save error.
                resolver.openOutputStream(uri!!).use { out ->
                    combined.compress(Bitmap.CompressFormat.JPEG, 92, out!!)
                }
                // The combined bitmap is used only for this write, so it is recycled once
                // compressed.
                combined.recycle()
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    error.value = "Сохранено в кеш"; busy.value = false
                }
            } catch (e: Exception) {
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    error.value = "Ошибка сохранения: ${e.message}"; busy.value = false
                }
            }
        }
    }

    // Снять ещё = вернуться к превью.
    fun shootAgain() {
        captured.value = null
        word.value = ""; conf.value = 0; error.value = null
        screen.value = Screen.OPEN
    }

    // Распознать кадр через облако (ответ — слово по-марийски).
    fun recognize(frame: Bitmap) {
        // This also rejects a second request while one is running, showing the same message, so
        // only one cloud call is in flight.
        if (!cloud.hasKey || busy.value) { error.value = "Ai без ключа"; return }
        busy.value = true; error.value = null
        thread {
            // Blocking network call on the worker thread; null means no usable answer.
            val press = cloud.recognize(frame)
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                if (press != null) {
                    word.value = press.trim()
                    // Cloud answers carry no confidence, so it is reset to 0 and isCloud marks the
                    // source.
                    conf.value = 0
                    isCloud.value = true
                    // Keeps a separate immutable ARGB_8888 copy for WordScreen and saving,
                    // independent of the caller's bitmap.
                    captured.value = frame.copy(Bitmap.Config.ARGB_8888, false)
                    screen.value = Screen.WORD
                } else error.value = "Не распозналось. Попробуйте ещё раз."
                // Cleared on both success and failure so the UI never stays locked.
                busy.value = false
            }
        }
    }

    // Фото из галереи — как кадр.
    val galleryPick = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        uri?.let { u ->
            val opts = android.graphics.BitmapFactory.Options().apply { inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888 }
            // A null stream or undecodable data leaves bmp null and the pick is silently ignored.
            val bmp = context.contentResolver.openInputStream(u)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, opts)
            }
            // Gallery images take the same path as camera frames, including the key and busy
            // guard.
            if (bmp != null) recognize(bmp)
        }
    }

    // Бэк = на экран раньше, из корня — выход.
    androidx.activity.compose.BackHandler(enabled = true) {
        // Always enabled, so system back never falls through; only OPEN closes the Activity.
        when (screen.value) {
            // Leaving WORD also clears isCloud so the next result starts unmarked.
            Screen.WORD -> { captured.value = null; isCloud.value = false; error.value = null; screen.value = Screen.OPEN }
            Screen.GEMINI -> { captured.value = null; error.value = null; screen.value = Screen.OPEN }
            Screen.SETTINGS -> screen.value = Screen.OPEN
            Screen.OPEN -> (context as Activity).finish()
        }
    }

    // Only the current screen is composed; switching away drops that screen's composition and its
    // remembered state.
    when (screen.value) {
        Screen.OPEN ->
            OpenScreen(
                cameraContent = {
                    if (hasPerm) CameraPreview(lensFacing = lensFacing.value)
                    else CameraPlaceholder()
                },
                onCapture = { frame -> recognize(frame) },
                onFlip = {
                    lensFacing.value = if (lensFacing.value == CameraSelector.LENS_FACING_BACK)
                        CameraSelector.LENS_FACING_FRONT
                    else CameraSelector.LENS_FACING_BACK
                },
                onPickGallery = { galleryPick.launch("image/*") },
                onOpenGemini = {
                    captured.value = null; isCloud.value = false; error.value = null
                    screen.value = Screen.GEMINI
                },
                onOpenSettings = { screen.value = Screen.SETTINGS },
                hasKey = hasKey.value,
                busy = busy.value,
                error = error.value,
                engineReady = engine.ready,
            )
        Screen.GEMINI ->
            GeminiScreen(
                lifecycleOwner = lifecycleOwner,
                onClose = { captured.value = null; error.value = null; screen.value = Screen.OPEN },
                onRecognize = { frame -> recognize(frame) },
                onOk = { frame, caption ->
                    captured.value = null; screen.value = Screen.OPEN
                    saveToGallery(frame, caption)
                },
                busy = busy.value,
                error = error.value,
            )
        Screen.WORD ->
            WordScreen(
                word = word.value,
                conf = conf.value,
                isCloud = isCloud.value,
                error = error.value,
                captured = captured.value,
                onShootAgain = { shootAgain() },
                onClose = { captured.value = null; isCloud.value = false; error.value = null; screen.value = Screen.OPEN },
                onSave = { frame, caption -> saveToGallery(frame, caption) },
            )
        Screen.SETTINGS ->
            SettingsScreen(
                onBack = { screen.value = Screen.OPEN },
            )
    }
}

// === ЭКРАНЫ =============================================================

// === Настройки: кеш + информация о приложении ==========================
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current as Context
    val clearDialog = remember { mutableStateOf(false) }
    // Measured once on first composition; refreshed only after a clear.
    val cacheBytes = remember { mutableStateOf(CacheTool.size(context)) }
    val cacheResult = remember { mutableStateOf<String?>(null) }
    // If the package lookup fails or versionName is null, the about text shows no version.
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

        // weight(1f) gives the scrollable body all space between the header and the TowelEnd
        // footer.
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
                icon = R.drawable.ic_trash,
                modifier = Modifier.fillMaxWidth(),
                accent = true,
                onClick = { clearDialog.value = true },
            )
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
                "Распознавание может ошибаться. Проверяйте перевод.",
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
        // Keeps the footer above the system navigation bar.
        Column(Modifier.navigationBarsPadding()) { TowelEnd() }
    }

    // Confirming clears the cache synchronously, re-reads its size and shows the byte count
    // deleted or a failure line.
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
                    val result = CacheTool.clear(context)
                    cacheBytes.value = CacheTool.size(context)
                    cacheResult.value = if (result.ok)
                        "Кеш очищен: ${CacheTool.fmt(result.deleted)}"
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

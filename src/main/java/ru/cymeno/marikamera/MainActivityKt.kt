@file:JvmName("MainActivityKt")

package ru.cymeno.marikamera

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

const val APP_LINK = "https://play.google.com/store/apps/details?id=ru.cymeno.marikamera"
const val SHARE_TAIL = "Мо тиде? — марийская камера-словарь. Скачать: $APP_LINK"
const val WARN = "Распознавание может ошибаться. Проверяйте перевод."

private val GREEN    = LINEN
private val AMBER    = RED
private val DEEP     = LINEN
private val CARD     = Color(0xFFFBF2E0)
private val CREAM    = LINEN
private val SUB      = RED
private val SHADE    = Color(0x99000000)

// Шрифт Golos в трёх начертаниях.
private val GOLOS = FontFamily(
    Font(R.font.golos_400, FontWeight.Normal),
    Font(R.font.golos_500, FontWeight.Medium),
    Font(R.font.golos_700, FontWeight.Bold),
)

/** Лоадер: загружает словарь в фоновом потоке. До готовности — индикатор загрузки,
 *  при ошибке — экран сбоя. */
@Composable
fun Loader() {
    val ctx = LocalContext.current
    var dict by remember { mutableStateOf<Dictionary?>(null) }
    var crash by remember { mutableStateOf<String?>(null) }
    // Unit as key starts the load once per entry into composition; recompositions do not start
    // another thread.
    LaunchedEffect(Unit) {
        thread {
            try {
                val d = Dictionary.load(ctx)
                // State is written through the main executor so Compose sees the change on the
                // main thread rather than the worker thread.
                ContextCompat.getMainExecutor(ctx).execute { dict = d }
            } catch (e: Throwable) {
                CrashLog.write(ctx, "Словарь не загрузился", e)
                ContextCompat.getMainExecutor(ctx).execute { crash = e.toString() }
            }
        }
    }
    when {
        // !! is needed because delegated state cannot be smart-cast after the null check.
        dict != null -> App(dict!!)
        crash != null -> CrashScreen(crash!!) {}
        else -> Box(Modifier.fillMaxSize().background(DEEP), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AMBER)
        }
    }
}

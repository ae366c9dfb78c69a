package ru.cymeno.marikamera

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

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
        launcher.launch(Manifest.permission.CAMERA)
    }
}

private fun analyze(
    loading: MutableState<Boolean>,
    context: Context,
    recognizerState: MutableState<Recognizer?>,
    resultState: MutableState<Pair<Bitmap, List<Found>>>,
    screenState: MutableState<Screen>,
    bitmap: Bitmap
) {
    // Loading is set before the thread starts so the busy state shows at once.
    loading.loading = true
    // Detection runs off the main thread to keep the UI responsive.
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

private fun analyzeInBackground(
    context: Context,
    bitmap: Bitmap,
    recognizerState: MutableState<Recognizer?>,
    resultState: MutableState<Pair<Bitmap, List<Found>>>,
    loading: MutableState<Boolean>,
    screenState: MutableState<Screen>
) {
    // Any exception from detect, or a recognizer that is still null, gives an empty list, so the
    // result screen is shown and loading is cleared even when recognition fails.
    val result = runCatching {
        recognizerState.recognizer?.detect(bitmap).orEmpty()
    }.getOrDefault(emptyList())

    // Compose state is written on the main thread; result, loading flag and screen change are
    // posted together in one task.
    ContextCompat.getMainExecutor(context).execute {
        setResult(resultState, bitmap to result)
        loading.loading = false
        setScreen(screenState, Screen.RESULT)
        // This counts every finished analysis, including failed or empty ones.
        Ads.recognitions += 1
    }
}

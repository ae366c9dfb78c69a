package ru.cymeno.marikamera

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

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
  resultState: MutableState<Entry?>,
) {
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

  val analysis = ImageAnalysis.Builder()
    .setResolutionSelector(resolutionSelector)
    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
    // Request RGBA_8888 frames.
    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
    .build()

  analysis.setAnalyzer(analysisExecutor) { proxy ->
    // Produce an upright bitmap that matches what camera preview displays.
    val bitmap = try {
      upright(proxy)
    } finally {
      // Closing in finally releases the frame even if conversion throws; the analyzer receives no
      // further frames while one is held, so an unclosed proxy stalls analysis.
      proxy.close()
    }
    // Stored before the live-mode check, so the latest frame is kept even when live recognition is
    // off.
    lastBitmap[0] = bitmap

    if (!liveModeState.value) {
      return@setAnalyzer
    }

    // The live recognizer is created lazily on the analysis thread.
    if (recognizer[0] == null) {
      recognizer[0] = try {
        Recognizer(context, dictionary, true)
      } catch (e: Throwable) {
        CrashLog.write(context, "Recognizer(live) init failed", e)
        // Leaving null makes the next live frame retry creation, so a failing init is attempted
        // and logged on every frame.
        null
      }
    }

    // Detection errors become an empty list, so the overlay frame is still replaced.
    val recognitions = runCatching { recognizer[0]?.detect(bitmap) ?: emptyList() }
      .getOrDefault(emptyList())
    val best = recognitions.firstOrNull()
    val smoothed = smoother.push(best?.entry, System.currentTimeMillis())
    ContextCompat.getMainExecutor(context).execute {
      setLiveFrame(
        liveFrameState,
        Frame(width = bitmap.width, height = bitmap.height, recognitions = recognitions)
      )
      // A null smoothed result leaves the previously shown entry in place.
      if (smoothed != null) {
        setLiveEntry(resultState, smoothed)
      }
    }
  }

  // Clearing earlier bindings first lets this run again without binding use cases twice.
  provider.unbindAll()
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

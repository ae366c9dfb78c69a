package ru.cymeno.marikamera

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** Обработчик DisposableEffect: освобождает распознаватель на executor и останавливает executor. */
class CameraDisposable(
    private val executor: ExecutorService,
    private val recHolder: Array<Recognizer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release must be queued before shutdown: shutdown still runs tasks already submitted, but
        // execute after it is rejected.
        executor.execute(RecognizerReleaser(recHolder))
        executor.shutdown()
    }
}

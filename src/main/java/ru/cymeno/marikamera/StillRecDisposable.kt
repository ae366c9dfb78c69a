package ru.cymeno.marikamera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Закрывает распознаватель снимка при выходе из DisposableEffect. */
class StillRecDisposable(
    private val stillRec: MutableState<Recognizer?>,
) : DisposableEffectResult {
    /**
     * A null state value skips close; the value itself is left in place, so the closed recognizer
     * stays referenced.
     */
    override fun dispose() {
        stillRec.value?.close()
    }
}

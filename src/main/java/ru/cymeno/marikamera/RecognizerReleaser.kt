package ru.cymeno.marikamera

/** Уборщик распознавателя: выполняется на executor, закрывает распознаватель и обнуляет ссылку. */
internal class RecognizerReleaser(
    private val recHolder: Array<Recognizer?>,
) : Runnable {
    override fun run() {
        // The slot is cleared after close, so later reads on the executor see null rather than a
        // closed recognizer.
        recHolder[0]?.close()
        recHolder[0] = null
    }
}

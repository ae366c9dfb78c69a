package ru.cymeno.marikamera

import android.content.Context
import java.io.File

/** Очистка кэша приложения и показ занятого места. Модель НЕ трогает. */
object CacheTool {
    /**
     * Takes the children of the cache dirs, so the dirs themselves survive. A null
     * externalCacheDir is skipped.
     */
    private fun targets(ctx: Context): List<File> =
        listOfNotNull(ctx.cacheDir, ctx.externalCacheDir).flatMap { it.listFiles()?.toList().orEmpty() } +
            // из models/ — только .tmp-файлы
            (File(ctx.filesDir, "models").listFiles { f -> f.name.endsWith(".tmp") }?.toList().orEmpty())

    fun size(ctx: Context): Long = targets(ctx).sumOf { f ->
        f.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }

    /** Удаляет кэш и .tmp-файлы из models/. Возвращает освобождено байт. */
    fun clear(ctx: Context): Long {
        val before = size(ctx)
        targets(ctx).forEach { runCatching { it.deleteRecursively() } }
        // Anything that failed to delete is still counted after, so it is not reported as freed.
        return before - size(ctx)
    }

    fun fmt(b: Long) = when {
        // 1048576 = 1024². For example, 1572864 bytes prints "1.5 МБ".
        b >= 1048576 -> "%.1f МБ".format(b / 1048576.0)
        else -> "%.0f КБ".format(b / 1024.0)
    }
}

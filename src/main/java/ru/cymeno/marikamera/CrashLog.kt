package ru.cymeno.marikamera

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/** Журнал сбоев: дописывает время, что случилось, и трассу стека в files/crash.log. */
object CrashLog {
    fun write(ctx: Context, what: String, t: Throwable) {
        Log.e("MoTide", what, t)
        runCatching { File(ctx.filesDir, "crash.log").appendText("${Date()} $what\n${t.stackTraceToString()}\n") }
    }
}

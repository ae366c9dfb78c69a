/*
 * Runs the app by hand under Robolectric as a single JUnit test. System properties choose the
 * steps, the output folder, a picture for the picker and whether the camera is denied. After
 * launch it waits for home or the error screen, then plays each step in order. Between steps,
 * settle keeps answering permission requests and pickers and saving shared pictures until its time
 * is up. snap records each state as a screenshot and a text file, and also prints a one-line
 * summary.
 */
package ru.cymeno.marikamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command (not a test): runs MainActivity under Robolectric as the app's host.
 *   mvn -q test -Dtest=Launch -Dsteps="Снять фото|wait 3000" -Dout=out [-Dpick=photo.png]
 *       [-Dcamera.picture=frame.png] [-Ddeny=camera]
 * Steps, split by '|': a text or content description to tap, "back", or "wait MS". After the
 * start and each step it writes NN-step.png and NN-step.txt (texts on screen, toasts) to out/;
 * saved pictures land in out/gallery/, shared ones in out/shared-N.jpg with their text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val out = File(System.getProperty("out", "out")).apply { mkdirs() }
        val deny = System.getProperty("deny") == "camera"
        // With no pick property, every picker gets a cancel.
        val pick = System.getProperty("pick")?.let { File(it) }
        Host.gallery = File(out, "gallery")
        Host.grant(deny)
        lateinit var a: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
        var shared = 0
        // Polls every 50 ms until ms of wall time have passed. "wait 0" therefore makes no pass at
        // all.
        fun settle(ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                Host.answerPermissions(a, deny)
                Host.answerPicker(a, pick)
                // Any activity started without a result is treated as a share chooser. share saves
                // it and returns the new count.
                shadowOf(a).nextStartedActivity?.let { shared = share(it, out, shared) }
                rule.waitForIdle()
                Thread.sleep(50)
            }
        }
        // Either the home title or the error screen's Закрыть counts as started, so a failed start
        // is recorded too.
        rule.waitUntil(20_000) { Host.texts(rule).any { it == "Мо тиде?" || it == "Закрыть" } }
        settle(500)
        snap(a, out, "00-start")
        val steps = System.getProperty("steps", "").split('|').filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("wait ") -> settle(step.removePrefix("wait ").trim().toLong())
                // back is pressed on the UI thread and settles for 1.5 s, the same as a tap.
                step == "back" -> { a.runOnUiThread { (a as MainActivity).onBackPressedDispatcher.onBackPressed() }; settle(1500) }
                else -> {
                    rule.onAllNodes(hasText(step) or hasContentDescription(step), useUnmergedTree = true).onFirst().performClick()
                    settle(1500)
                }
            }
            // Steps are numbered from 01, after 00-start, and every run of characters other than
            // letters and digits becomes _. For example, the second step "wait 3000" is saved as
            // 02-wait_3000.
            snap(a, out, "%02d-%s".format(i + 1, step.replace(Regex("[^\\p{L}\\p{N}]+"), "_")))
        }
    }

    private fun snap(a: Activity, out: File, name: String) {
        File(out, "$name.png").outputStream().use { Host.screenshot(a).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only the latest toast is read, and reset follows every snap, so each file shows only a
        // toast raised during its own step.
        val toasts = listOfNotNull(ShadowToast.getTextOfLatestToast()?.let { "toast: $it" })
        val lines = Host.texts(rule) + toasts + (if (a.isFinishing) listOf("(activity finished)") else emptyList())
        File(out, "$name.txt").writeText(lines.joinToString("\n") + "\n")
        ShadowToast.reset()
        println("$name: " + lines.flatMap { it.lines() }.filter { it.isNotBlank() }.joinToString(" · "))
    }

    /**
     * A chooser with no inner send intent or no stream URI is skipped, and the count stays at n.
     * Otherwise the stream goes to shared-(n+1).jpg, and a .txt file keeps the URI and the shared
     * text.
     */
    private fun share(chooser: Intent, out: File, n: Int): Int {
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: return n
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: return n
        org.robolectric.RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { s -> File(out, "shared-${n + 1}.jpg").outputStream().use { s.copyTo(it) } }
        File(out, "shared-${n + 1}.txt").writeText("$uri\n${send.getStringExtra(Intent.EXTRA_TEXT)}\n")
        return n + 1
    }
}

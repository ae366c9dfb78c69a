/*
 * Drives MainActivity end to end under Robolectric, one test per job a user does. It reads the
 * screen only through the texts and content descriptions that Host.texts gathers from every
 * compose root. Before each test, reset puts the Ads singleton back by reflection and points the
 * camera.picture property at a generated frame. start then stores the warning flag, grants or
 * denies permissions, launches the activity and waits for the home button. Helpers tap by text,
 * poll with a 15-second limit and press back through the dispatcher, so each step goes as a user's
 * would.
 */
package ru.cymeno.marikamera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** One test a job of JOBS.md, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TestAssets::class])
class AppTest {
    /**
     * The rule is empty because start launches the activity in each test, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var a: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Ads keeps this state in private fields reached by reflection. The names must match the
     * fields exactly, or every test fails in reset.
     */
    private fun field(name: String) = Ads::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Before fun reset() {
        // Ads is a singleton, so without this its interstitial, loading and showing flags and its
        // last show time would carry over from the previous test.
        listOf("inter" to null, "loading" to false, "showing" to false, "lastShown" to 0L).forEach { (n, v) -> field(n).set(Ads, v) }
        Ads.recognitions = 0
        Ads.fails = 0
        // The default frame is 640×480 with DOG on the left and CAT on the right. The photo and
        // live tests expect these two to come back as пий and пырыс.
        System.setProperty("camera.picture", picture(640, 480, DOG to RectF(60f, 120f, 320f, 320f), CAT to RectF(380f, 160f, 580f, 320f)).path)
    }

    @After fun clear() {
        TestAssets.OVERRIDES.clear()
        InterstitialAdLoader.failLoads = false
    }

    private fun start(warned: Boolean = true, denyCamera: Boolean = false, home: Boolean = true) {
        // commit writes the flag synchronously, before the launch below reads it.
        app.getSharedPreferences("app", 0).edit().putBoolean("warn_shown", warned).commit()
        Host.grant(denyCamera)
        ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
        // home = false is for starts that never reach the home screen, such as a dictionary that
        // fails to load.
        if (home) waitFor("Снять фото")
    }

    private fun texts() = Host.texts(rule)
    private fun waitFor(t: String) = rule.waitUntil(15_000) { t in texts() }
    private fun tap(t: String) {
        // Only the first node whose text or content description matches is clicked. The unmerged
        // tree is searched so that texts inside merged buttons are found too.
        rule.onAllNodes(hasText(t) or hasContentDescription(t), useUnmergedTree = true).onFirst().performClick()
        rule.waitForIdle()
    }
    /**
     * runOnIdle presses back on the main thread once compose is idle.
     */
    private fun back() = rule.runOnIdle { a.onBackPressedDispatcher.onBackPressed() }

    /** Shoots in photo mode until the result shows. */
    private fun shoot() {
        tap("Снять фото")
        shutter()
    }

    /**
     * Every 100 ms it taps the shutter if one is on screen, until Ещё раз appears or 15 seconds
     * pass. This way a shutter that shows up late is still pressed.
     */
    private fun shutter() = rule.waitUntil(15_000) {
        if ("Снять" in texts()) tap("Снять")
        Thread.sleep(100)
        "Ещё раз" in texts()
    }

    /**
     * Taps the gallery button and answers the picker at once. Null cancels the picker.
     */
    private fun pick(file: File?) {
        tap("Галерея")
        Host.answerPicker(a, file)
        rule.waitForIdle()
    }

    @Test fun start_showsHomeAfterTheDictionaryLoads() {
        start()
        assertTrue(texts().containsAll(listOf("Мо тиде?", "Снять фото", "Галерея", "Живой режим")))
        assertTrue(Ads.ready)
    }

    @Test fun dictionaryFailure_showsTheErrorLogsItAndCloses() {
        // A broken dictionary.json makes loading fail, so the error screen shows instead of home.
        // The test then checks the exception text on screen, the crash.log line, the clipboard
        // copy, and that Закрыть finishes the activity.
        TestAssets.OVERRIDES["dictionary.json"] = "{ broken"
        start(home = false)
        waitFor("Закрыть")
        assertTrue(texts().any { it.startsWith("org.json.JSONException") })
        assertTrue(File(a.filesDir, "crash.log").readText().contains("Словарь не загрузился"))
        tap("Скопировать")
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
        assertTrue(a.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.startsWith("org.json"))
        tap("Закрыть")
        assertTrue(a.isFinishing)
    }

    @Test fun warning_showsOnTheFirstLaunchOnly() {
        start(warned = false)
        waitFor("Для ознакомления!")
        tap("Продолжить — ")
        assertFalse("Для ознакомления!" in texts())
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("warn_shown", false))
        // The second launch finds warn_shown already stored, so the warning must not show again.
        ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
        rule.waitForIdle()
        assertFalse("Для ознакомления!" in texts())
    }

    @Test fun home_buttonsLeadWhereTheySay() {
        start()
        assertTrue(texts().containsAll(listOf("Настройки", "Распознавание может ошибаться. Проверяйте перевод.")))
        // Each button is checked by a text only its destination shows, and back returns home
        // before the next button is tried.
        tap("Снять фото"); assertTrue("Живой" in texts()); back()
        tap("Живой режим"); assertTrue("Фото" in texts()); back()
        tap("Настройки"); assertTrue("Очистить кеш" in texts()); back()
        tap("Галерея")
        // Галерея starts an activity for a result, the picker, which this test leaves unanswered.
        assertNotNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test fun cameraPermission_deniedStaysGrantedOpens() {
        // The camera starts out denied. The first answer handles any request made at launch. The
        // first tap is answered with the camera denied, so home stays; the second tap is granted,
        // so the camera screen shows. answerPermissions ignores a request it has already answered.
        start(denyCamera = true)
        Host.answerPermissions(a, true)
        tap("Снять фото"); Host.answerPermissions(a, true); rule.waitForIdle()
        assertTrue("Мо тиде?" in texts())
        tap("Снять фото"); Host.answerPermissions(a, false); rule.waitForIdle()
        assertTrue("Живой" in texts())
    }

    @Test fun photoMode_shutterRecognisesTheFrame() {
        start()
        shoot()
        // The default frame gives both words, and the counter shows item 1 of 2 as selected.
        assertTrue(texts().containsAll(listOf("пий", "пырыс", "№ 1 · 2 предмета")))
    }

    @Test fun liveMode_showsTheSteadyWordAndSelects() {
        start()
        tap("Живой режим")
        // Live mode shows a word only once it holds steady over several frames, so the test waits
        // for the dog's stressed Russian word.
        rule.waitUntil(15_000) { "соба́ка" in texts() }
        // Tapping a word selects item 2, and its Russian word then shows.
        tap("пырыс")
        assertTrue(texts().containsAll(listOf("№ 2 · 2 предмета", "ко́шка")))
        tap("Фото")
        assertTrue("Снять" in texts())
    }

    @Test fun gallery_bigPictureIsRecognisedCancelStays() {
        start()
        // A cancelled picker leaves home as it was.
        pick(null)
        assertTrue("Мо тиде?" in texts())
        // The picture is 3200×2400, larger than the 1600-pixel longest side that loadBitmap cuts
        // to, and the fish must still be found.
        pick(picture(3200, 2400, FISH to RectF(400f, 400f, 1600f, 1400f)))
        waitFor("Ещё раз")
        assertTrue(texts().containsAll(listOf("кол", "ры́ба")))
    }

    @Test fun result_countsAndListsWordsOrSaysNothingFound() {
        start()
        // Three shapes give markers 1, 2 and 3 with three words. Tapping кол then moves the
        // selection to item 2.
        pick(picture(900, 600, DOG to RectF(20f, 20f, 300f, 300f), FISH to RectF(350f, 20f, 600f, 300f), CAT to RectF(620f, 320f, 880f, 580f)))
        waitFor("Ещё раз")
        assertTrue(texts().containsAll(listOf("№ 1 · 3 предмета", "1", "2", "3", "пий", "кол", "пырыс")))
        tap("кол")
        assertTrue("№ 2 · 3 предмета" in texts())
        // Ещё раз goes to the camera and back returns home. A plain 300×200 picture then gives the
        // nothing-found message.
        tap("Ещё раз")
        back()
        pick(picture(300, 200))
        waitFor("Ничего знакомого не найдено")
    }

    @Test fun definition_opensTheSheet() {
        start()
        shoot()
        tap("Толкование")
        // The definition sheet shows the example joined to its sense, plus the source line.
        assertTrue(texts().containsAll(listOf("• кугу пий — большая собака", "Источник: пример приложения, не сверен со словарём")))
    }

    @Test fun save_putsAJpegInTheGallery() {
        // Host.gallery points at an emptied folder, so the saved picture is the only file found
        // there.
        Host.gallery = File(app.cacheDir.parentFile, "gallery-test").apply { deleteRecursively() }
        start()
        shoot()
        tap("Сохранить")
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        val saved = File(Host.gallery, "Pictures/Мо тиде").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg"))
        // The first two bytes must be FF D8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, saved.readBytes().let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) })
    }

    @Test fun share_sendsThePictureAndTheList() {
        start()
        shoot()
        tap("Поделиться")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The picture is shared through the app's file provider under shots/ with a fixed name.
        // The text lists the numbered words and then the app's title.
        assertEquals("content://ru.cymeno.marikamera.files/shots/mut-kamera.jpg", uri.toString())
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } > 0)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("1. пий — собака\n2. пырыс — кошка\n\nМо тиде?"))
    }

    @Test fun againAndBack_goWhereTheySayAdsKeepTheirCadence() {
        start()
        shoot()
        // Back from a result goes to the camera, and back again goes home.
        back(); assertTrue("Живой" in texts())
        back(); assertTrue("Мо тиде?" in texts())
        tap("Настройки"); back(); assertTrue("Мо тиде?" in texts())
        shoot()
        tap("Ещё раз")
        assertTrue("Живой" in texts())
        // After an ordinary recognition round, no interstitial has been shown yet, so lastShown is
        // still 0.
        assertEquals(0L, field("lastShown").get(Ads))
        // With the counter forced to 3, the next round's Ещё раз shows an interstitial and stamps
        // lastShown.
        Ads.recognitions = 3
        shutter()
        tap("Ещё раз")
        rule.waitForIdle()
        val shown = field("lastShown").get(Ads) as Long
        assertTrue(shown > 0L)
        assertTrue("Живой" in texts())
        shutter()
        tap("Ещё раз")
        // A third round right after shows nothing new, so the stamp is unchanged.
        assertEquals(shown, field("lastShown").get(Ads))
    }

    @Test fun settings_showsAndClearsTheCacheKeepingTheModels() {
        start()
        val models = File(a.filesDir, "models")
        // The test waits until the model file exists before measuring, so the model's copy cannot
        // change the result.
        rule.waitUntil(15_000) { File(models, "detect.tflite").exists() }
        File(a.cacheDir, "shots").mkdirs()
        File(a.cacheDir, "shots/a.jpg").writeBytes(ByteArray(200 * 1024))
        // A .tmp file beside the model is cleared, while detect.tflite stays.
        File(models, "detect.tflite.tmp").writeBytes(ByteArray(100 * 1024))
        // The size is read before settings opens, so the shown size and the cleared size can both
        // be checked against this one number.
        val size = CacheTool.size(a)
        tap("Настройки")
        assertTrue("Временные снимки и файлы: ${CacheTool.fmt(size)}. Модели распознавания не удаляются." in texts())
        tap("Очистить кеш")
        // Очистить кеш opens a confirmation, and its Очистить button does the clearing.
        tap("Очистить")
        assertTrue("Кеш очищен: ${CacheTool.fmt(size)}" in texts())
        assertTrue(File(models, "detect.tflite").exists())
        assertFalse(File(models, "detect.tflite.tmp").exists())
        assertTrue(a.cacheDir.isDirectory)
        assertTrue(texts().any { it.startsWith("«Мо тиде?» 0.7.3") })
    }

    @Test fun ads_bannerShowsInterstitialRetriesFiveTimes() {
        // With every interstitial load failing, ten minutes of main-looper time let the retries
        // run out. Ads.fails ends at 6, the first attempt plus five retries, and no interstitial
        // is kept.
        InterstitialAdLoader.failLoads = true
        start()
        // Counts banner views through the window's view tree, recursively. Exactly one is
        // expected.
        fun banners(v: View): Int = (if (v is BannerAdView) 1 else 0) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { banners(g.getChildAt(it)) } } ?: 0)
        assertEquals(1, banners(a.window.decorView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(6, Ads.fails)
        assertNull(field("inter").get(Ads))
    }

    companion object {
        /**
         * The fill colours the tests draw for a dog, a cat and a fish. RecognizerTest reuses CAT
         * and FISH.
         */
        const val DOG = 0xFFE0A000.toInt()
        const val CAT = 0xFF808000.toInt()
        const val FISH = 0xFFFF6000.toInt()

        /** A picture the detector stand-in reads: rectangles of the given colours on a light ground. */
        fun picture(w: Int, h: Int, vararg shapes: Pair<Int, RectF>): File {
            // The shapes are drawn on a light ground and written as PNG, which is lossless, so the
            // colours reach the app unchanged. The temporary file is returned.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(0xFFF4F0E8.toInt())
            shapes.forEach { (color, r) -> c.drawRect(r, Paint().apply { this.color = color }) }
            return File.createTempFile("picture", ".png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
    }
}

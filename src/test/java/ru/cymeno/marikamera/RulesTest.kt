/*
 * Robolectric checks of the helpers the screens rely on: Dictionary.load from asset JSON,
 * CacheTool's sizing and clearing, plural, annotate and loadBitmap. The assets these tests read
 * come from TestAssets.OVERRIDES. Each test fills it, and clear empties it after every test, so no
 * test's assets leak into the next.
 */
package ru.cymeno.marikamera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The rules the jobs rest on: the dictionary, the cache, plurals, the annotated picture, decoding. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TestAssets::class])
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun clear() = TestAssets.OVERRIDES.clear()

    @Test fun dictionary_readsEntriesAndDropsBadOnes() {
        // Five entries cover the rules: a full entry, senses that are not a list, an empty senses
        // list, an empty mhr word, and both words empty. The asserts below expect a bad or empty
        // definition to become null, and an entry with neither word to be dropped, including when
        // it is reached through an alias.
        TestAssets.OVERRIDES["d.json"] = """{"lang": "mhr", "entries": {
            "собака": {"mhr": "пий", "ru": "собака", "ru_stress": "соба́ка", "status": "ok",
                       "def": {"stress": "пий", "senses": [{"d": "собака", "ex": [{"mhr": "кугу пий"}]}]}},
            "кошка": {"mhr": "пырыс", "ru": "кошка", "def": {"senses": "no"}},
            "рыба": {"mhr": "кол", "ru": "рыба", "def": {"senses": []}},
            "хлеб": {"mhr": "", "ru": "хлеб", "def": {"senses": [{"d": "хлеб"}]}},
            "пусто": {"mhr": "", "ru": ""}}}"""
        TestAssets.OVERRIDES["imagenet_map.json"] = """{"tabby cat": "кошка", "ghost": "пусто"}"""
        val d = Dictionary.load(ctx, "d.json")
        assertEquals("mhr", d.langName)
        // The key is matched case-insensitively: Собака finds собака.
        val dog = d.lookup("Собака")!!
        // needsCheck is false only when status is ok. Fields that are missing read as empty
        // strings.
        assertEquals(Entry("собака", "пий", "собака", "соба́ка", false,
            Definition("пий", listOf(Sense("собака", "", listOf(Example("кугу пий", "")))), "")), dog)
        val cat = d.lookupImageNet("tabby cat")!!
        // With no ru_stress, the stressed form falls back to ru, so кошка stays кошка.
        assertEquals("кошка", cat.ruStress)
        assertTrue(cat.needsCheck)
        assertNull(cat.def)
        assertNull(d.lookup("рыба")!!.def)
        assertNull(d.lookup("хлеб")!!.def)
        assertNull(d.lookup("пусто"))
        assertNull(d.lookupImageNet("ghost"))
    }

    @Test fun dictionary_needsLangAndEntriesNotTheAliasFile() {
        // null leaves the alias file absent. Loading still succeeds, and every alias lookup
        // returns null.
        TestAssets.OVERRIDES["imagenet_map.json"] = null
        TestAssets.OVERRIDES["d.json"] = """{"lang": "mhr", "name": "луговой марийский", "entries": {"собака": {"mhr": "пий"}}}"""
        val d = Dictionary.load(ctx, "d.json")
        assertEquals("пий", d.lookup("собака")!!.word)
        assertNull(d.lookupImageNet("beagle"))
        // A dictionary missing either lang or entries makes load throw.
        for (bad in listOf("""{"entries": {}}""", """{"lang": "mhr"}""")) {
            TestAssets.OVERRIDES["d.json"] = bad
            assertTrue(runCatching { Dictionary.load(ctx, "d.json") }.isFailure)
        }
    }

    @Test fun cacheTool_countsAndClearsTheCacheKeepingDirsAndModels() {
        val models = File(ctx.filesDir, "models").apply { mkdirs() }
        File(models, "detect.tflite").writeBytes(ByteArray(5000))
        File(models, "detect.tflite.tmp").writeBytes(ByteArray(1000))
        File(ctx.cacheDir, "shots").mkdirs()
        File(ctx.cacheDir, "shots/a.jpg").writeBytes(ByteArray(2000))
        File(ctx.cacheDir, "b.tmp").writeBytes(ByteArray(300))
        // Only the cache folder counts: 2000 + 300 = 3300. clear also deletes the 1000-byte .tmp
        // in models without adding it to the total, and keeps the 5000-byte model.
        assertEquals(3300L, CacheTool.size(ctx))
        assertEquals(3300L, CacheTool.clear(ctx))
        assertEquals(0L, CacheTool.size(ctx))
        // The cache folder itself survives clearing; only its contents go.
        assertTrue(ctx.cacheDir.isDirectory)
        assertEquals(listOf("detect.tflite"), models.list()!!.toList())
        // 1572864 bytes is 1.5 × 1024², shown with one decimal. 3300 bytes is about 3.2 KiB and
        // shows as 3 КБ.
        assertEquals("1.5 МБ", CacheTool.fmt(1572864))
        assertEquals("3 КБ", CacheTool.fmt(3300))
    }

    @Test fun plural_agreesWithTheNumber() {
        // The Russian plural follows the last digit, except that 11 and 12 take предметов. So 1
        // and 21 give предмет, 2 and 22 give предмета, and 5 gives предметов.
        assertEquals(listOf("предмет", "предмета", "предметов", "предметов", "предметов", "предмет", "предмета"),
            listOf(1, 2, 5, 11, 12, 21, 22).map(::plural))
    }

    /**
     * A 10×10 box around (x, y), carrying the dog's entry.
     */
    private fun found(x: Float, y: Float) =
        Found(Rect(x.toInt() - 5, y.toInt() - 5, x.toInt() + 5, y.toInt() + 5), PointF(x, y), Entry("собака", "пий", "собака", "соба́ка", true), "beagle", 1f)

    @Test fun annotate_panelFitsTheListAndBubblesStayInThePhoto() {
        val src = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // With no items, the picture gains 40 pixels. With three items it gains 70 plus 34 for
        // each of 3 rows. Five items give the same height as three, so five need no more rows than
        // three.
        assertEquals(1040, annotate(src, emptyList()).height)
        assertEquals(1000 + 70 + 3 * 34, annotate(src, List(3) { found(100f + 200 * it, 100f) }).height)
        assertEquals(1000 + 70 + 3 * 34, annotate(src, List(5) { found(100f + 150 * it, 100f) }).height)
        // at the right edge the bubble goes to the left of the marker
        val out = annotate(src, listOf(found(995f, 500f)))
        // A marker at x = 995 is near the right edge. Its bubble leaves a strong red at x = 950,
        // to the left, while the edge column 999 stays black.
        assertTrue(Color.red(out.getPixel(950, 490)) > 200)
        assertEquals(Color.BLACK, out.getPixel(999, 490))
    }

    @Test fun loadBitmap_cutsTheLongerSideTo1600() {
        val pic = File.createTempFile("wide", ".png")
        // A 4000×1000 picture is cut to a longer side of 1600 with its 4:1 ratio kept, which gives
        // 1600×400.
        Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, pic.outputStream())
        // grant clears the file provider's cached roots before contentUri builds a URI in this
        // test's data folder.
        Host.grant(false)
        val bmp = loadBitmap(ctx, Host.contentUri(ctx, pic))!!
        assertEquals(1600 to 400, bmp.width to bmp.height)
        assertFalse(pic.length() == 0L)
    }
}

/*
 * Runs Recognizer on a drawn 400×300 bitmap with a two-entry dictionary and one alias. It checks
 * that both lookup paths work and that a label without an entry is dropped. It also checks that
 * results come best first with the exact box and centre, and that files/models holds only the
 * model afterwards.
 */
package ru.cymeno.marikamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognizerTest {
    @Test fun recognition_findsKnownObjectsThroughBothLookupsBestFirst() {
        val ctx = RuntimeEnvironment.getApplication()
        val fish = Entry("рыба", "кол", "рыба", "ры́ба", true)
        val cat = Entry("кошка", "пырыс", "кошка", "ко́шка", true)
        // goldfish has an entry of its own, tabby cat one through the alias, beagle none
        val dict = Dictionary("mhr", "луговой марийский", mapOf("goldfish" to fish, "кошка" to cat), mapOf("tabby cat" to "кошка"))
        // Three shapes on a light ground: a CAT-coloured oval, a FISH-coloured rectangle and a
        // brown rectangle below.
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(0xFFF4F0E8.toInt())
            drawOval(20f, 20f, 180f, 140f, Paint().apply { color = AppTest.CAT })
            drawRect(200f, 20f, 380f, 140f, Paint().apply { color = AppTest.FISH })
            drawRect(20f, 160f, 180f, 280f, Paint().apply { color = 0xFF804000.toInt() })
        }
        // false selects the snapshot setting, which allows up to 10 results.
        val r = Recognizer(ctx, dict, false)
        val found = r.detect(bmp)
        r.close()
        assertEquals(listOf("goldfish", "tabby cat"), found.map { it.enLabel })
        assertEquals(listOf(fish, cat), found.map { it.entry })
        // The fish's box comes back exactly as drawn. Its centre is (200+380)/2 = 290 and
        // (20+140)/2 = 80.
        assertEquals(Rect(200, 20, 380, 140), found[0].box)
        assertEquals(290f, found[0].point.x)
        assertEquals(80f, found[0].point.y)
        // The list is sorted by confidence, so the fish must score strictly higher than the cat.
        assertTrue(found[0].conf > found[1].conf)
        // Only detect.tflite is left in the folder, so no .tmp file remains after the copy.
        assertEquals(listOf("detect.tflite"), File(ctx.filesDir, "models").list()!!.toList())
    }
}

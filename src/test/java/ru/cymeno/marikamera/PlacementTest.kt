/*
 * Checks Placement.place in two cases: points outside the frame are clamped back in, and items
 * stacked on one point are spread out without overlapping.
 */
package ru.cymeno.marikamera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

class PlacementTest {
    @Test fun markersStayInsideThePicture() {
        // The frame is 100×80 with radius 10. x = −50 clamps to 10, and y = 2000 clamps to 80 − 10
        // = 70. The second item's own point is free, so it stays put.
        val p = Placement.place(listOf(PItem(null, -50f, 2000f, null), PItem(null, 50f, 40f, null)), 100f, 80f, 10f)
        assertEquals(Triple(0, 10f, 70f), p[0])
        assertEquals(Triple(1, 50f, 40f), p[1])
    }

    @Test fun everyItemIsPlacedInOrderWithoutOverlapInsideItsBox() {
        val box = floatArrayOf(100f, 100f, 300f, 300f)
        // Six items share one point in one box, and a seventh with no box sits 5 px away. Only the
        // first keeps its point. All seven end at least 2r = 24 apart, allowing 0.01 for float
        // error, and the boxed six stay inside the box shrunk by r, 112..288.
        val items = List(6) { PItem(box, 200f, 200f, null) } + PItem(null, 205f, 200f, null)
        val p = Placement.place(items, 1000f, 1000f, 12f)
        assertEquals((0..6).toList(), p.map { it.first })
        assertEquals(Triple(0, 200f, 200f), p[0])
        for (i in p.indices) for (j in i + 1 until p.size)
            assertTrue(hypot(p[i].second - p[j].second, p[i].third - p[j].third) >= 24f - 0.01f)
        p.take(6).forEach { (_, x, y) -> assertTrue(x in 112f..288f && y in 112f..288f) }
    }
}

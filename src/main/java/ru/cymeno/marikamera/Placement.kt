package ru.cymeno.marikamera

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Предмет для размещения метки: коробка (l, t, r, b), точка и контур, в пикселях кадра. */
class PItem(val box: FloatArray?, val x: Float, val y: Float, val outline: FloatArray?)

/** Размещение меток радиуса r: в своей точке, внутри кадра, без наложений друг на друга. */
object Placement {
    /** Возвращает (индекс предмета, x, y) для каждого предмета, в их порядке. */
    fun place(items: List<PItem>, w: Float, h: Float, r: Float): List<Triple<Int, Float, Float>> {
        val placed = ArrayList<Triple<Int, Float, Float>>()
        val frame = floatArrayOf(0f, 0f, w, h)
        for ((i, it) in items.withIndex()) {
            val free = { x: Float, y: Float -> placed.none { p -> hypot(p.second - x, p.third - y) < 2 * r } }
            val x0 = clamp(it.x, 0f, w, r)
            val y0 = clamp(it.y, 0f, h, r)
            // сначала в пределах своей коробки, затем во всём кадре
            val spot = if (free(x0, y0)) x0 to y0
            else it.box?.let { b -> search(x0, y0, r, inter(b, frame), free) }
                ?: search(x0, y0, r, frame, free) ?: (x0 to y0)
            placed += Triple(i, spot.first, spot.second)
        }
        return placed
    }

    private fun clamp(v: Float, lo: Float, hi: Float, r: Float) =
        if (hi - lo < 2 * r) (lo + hi) / 2 else v.coerceIn(lo + r, hi - r)

    private fun inter(a: FloatArray, b: FloatArray) =
        floatArrayOf(max(a[0], b[0]), max(a[1], b[1]), min(a[2], b[2]), min(a[3], b[3]))

    // Кольца вокруг точки с шагом r/2: ближайшее свободное место внутри области.
    private fun search(x0: Float, y0: Float, r: Float, a: FloatArray, free: (Float, Float) -> Boolean): Pair<Float, Float>? {
        if (a[2] - a[0] < 2 * r || a[3] - a[1] < 2 * r) return null
        val reach = hypot(a[2] - a[0], a[3] - a[1]) + hypot(x0 - a[0], y0 - a[1])
        var d = r / 2
        while (d <= reach) {
            val n = max(8, (2 * PI * d / (r / 2)).toInt())
            for (k in 0 until n) {
                val t = 2 * PI * k / n
                val x = x0 + d * cos(t).toFloat()
                val y = y0 + d * sin(t).toFloat()
                if (x >= a[0] + r && x <= a[2] - r && y >= a[1] + r && y <= a[3] - r && free(x, y)) return x to y
            }
            d += r / 2
        }
        return null
    }
}

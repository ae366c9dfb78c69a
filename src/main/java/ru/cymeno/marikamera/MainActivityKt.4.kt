package ru.cymeno.marikamera

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

// Draws the selected outline, the item boxes and the numbered markers over the photo,
// and caches the marker placement per frame and marker radius.
private fun DrawScope.drawMarkers(
    fit: Boolean,
    f: Frame, sc: Float, pan: Offset, sel: Int, showBoxes: Boolean,
    d: Density, shellTop: Float?, topInset: Float, bottomInset: Float,
    cache: HashMap<Triple<Frame, Int, Int>, List<Triple<Int, Float, Float>>>,
    positions: MutableList<Pair<Int, Offset>>, selScale: Float,
    measurer: TextMeasurer,
) {
    val k = if (fit) min(size.width / f.w, size.height / f.h) else max(size.width / f.w, size.height / f.h)
    val s = k * sc
    // Centres the fitted photo, scales it by sc about the canvas centre, then pans. Example: a
    // 1000 px canvas and an 800 px photo give 100 at sc=1 and 500+(100−500)·2 = −300 at sc=2.
    val ox = (size.width - f.w * k) / 2f * sc + size.width / 2f * (1f - sc) + pan.x
    val oy = (size.height - f.h * k) / 2f * sc + size.height / 2f * (1f - sc) + pan.y
    // With no valid selection (for example -1), every marker keeps full alpha.
    val hasSel = sel in f.items.indices

    (if (showBoxes) f.items.getOrNull(sel)?.outline else null)?.let { o ->
        val p = Path()
        var i = 0
        // The outline is a flat list of segments, four floats each. A trailing incomplete group is
        // ignored.
        while (i + 3 < o.size) {
            p.moveTo(ox + o[i] * s, oy + o[i + 1] * s)
            p.lineTo(ox + o[i + 2] * s, oy + o[i + 3] * s)
            i += 4
        }
        val osw = with(d) { 1.2f.dp.toPx() }
        // The wider translucent dark stroke under the white one keeps the outline visible on light
        // photos.
        drawPath(p, Color.Black.copy(0.3f), style = Stroke(osw * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(p, Color.White, style = Stroke(osw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    if (showBoxes) f.items.forEachIndexed { i, it ->
        val b = it.box ?: return@forEachIndexed
        val isSel = i == sel
        drawRoundRect(
            color = if (isSel) Color.White else Color.White.copy(alpha = if (hasSel) 0.15f else 0.3f),
            topLeft = Offset(ox + b.left * s, oy + b.top * s),
            size = Size(b.width() * s, b.height() * s),
            cornerRadius = CornerRadius(with(d) { 14.dp.toPx() }),
            style = Stroke(with(d) { (if (isSel) 1.2f else 0.8f).dp.toPx() }),
        )
    }

    // обычные (не выбранные) метки — обычным экранным размером, не раздуваются вместе с фото
    val r = with(d) { 10.5f.dp.toPx() }
    val shellBottom = shellTop ?: (topInset + with(d) { 76.dp.toPx() })
    val safeBottom = size.height - bottomInset
    val gap = with(d) { 6.dp.toPx() }
    val labelRelaxed = safeBottom - gap
    // Marker radius in photo units with a 25% margin. The cache key truncates it to an int, so
    // small zoom changes reuse the same placement.
    val scrR = 1.25f * r / s
    val key0 = Triple(f, scrR.toInt(), 0)
    val base = cache[key0] ?: placeImage(f.items, f.w, f.h, scrR).also {
        // The cache is emptied first, so it only ever holds the latest placement.
        cache.clear(); cache[key0] = it
    }
    val minY = shellBottom + r
    positions.clear()
    base.mapTo(positions) { (i, cx, cy) ->
        val px = (ox + cx * s).coerceIn(r, size.width - r)
        // The upper bound is raised to at least minY because coerceIn throws when its maximum is
        // below its minimum, which happens on very short canvases.
        val py = (oy + cy * s).coerceIn(minY, max(minY, labelRelaxed - r))
        i to Offset(px, py)
    }

    // the selected marker is drawn last, on top of the others
    positions.sortedBy { it.first == sel }.forEach { (i, c) ->
        val isSel = i == sel
        val rr = if (isSel) 1.2f * r * selScale else r
        val alpha = if (!hasSel || isSel) 1f else 0.55f
        if (isSel) {
            val hw = with(d) { 1.5f.dp.toPx() }
            drawCircle(Color.White, radius = rr * 1.55f, center = c,
                style = Stroke(hw))
        }
        drawCircle((if (isSel) RED else LINEN).copy(alpha = alpha), radius = rr, center = c)
        drawCircle((if (isSel) LINEN else RED).copy(alpha = alpha), radius = rr, center = c,
            style = Stroke(with(d) { 1.5f.dp.toPx() }))
        val num = measurer.measure(
            "${i + 1}",
            TextStyle(
                color = (if (isSel) LINEN else RED).copy(alpha = alpha),
                fontSize = if (isSel) 12.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GOLOS,
            ),
        )
        drawText(num, topLeft = Offset(c.x - num.size.width / 2f, c.y - num.size.height / 2f))
    }
}

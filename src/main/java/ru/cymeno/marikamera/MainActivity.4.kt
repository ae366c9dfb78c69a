package ru.cymeno.marikamera

import android.graphics.PointF
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

private val CARD = Color(0xFFFBF2E0)

@Composable
fun PillButton(text: String, icon: Int, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so the fill and the ripple follow the
    // rounded shape.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(CARD)
            .border(1.5.dp, RED, RoundedCornerShape(26.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(20.dp), tint = RED)
        Spacer(Modifier.width(8.dp))
        // fill = false lets the text take only the width it needs, up to what is left after the
        // icon and spacer.
        AutoText(text, INK, 15f, 8f, FontWeight.Medium,
            Modifier.weight(1f, fill = false))
    }
}

@Composable
fun NumDot(n: Int, sizeDp: Int = 26, inv: Boolean = false) {
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .background(if (inv) LINEN else RED, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "$n",
            color = if (inv) RED else LINEN,
            fontSize = (sizeDp * 0.48).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (sizeDp * 0.5).sp
        )
    }
}

// Размещение точек в координатах экрана с прижатием к границам области.
fun layoutDots(
    items: List<Found>, map: (PointF) -> Offset, r: Float,
    left: Float, top: Float, right: Float, bottom: Float,
    imgW: Float = 0f, imgH: Float = 0f, imgR: Float = 0f
): List<Pair<Int, Offset>> = placeImage(items, imgW, imgH, imgR).map { (idx, cx, cy) ->
    val vp = map(PointF(cx, cy))
    // coerceIn throws when its minimum exceeds its maximum, so max() keeps the upper bound at
    // least left + r. With left = 0, right = 10 and r = 8, both bounds become 8 and the dot is
    // pinned there instead of crashing.
    idx to Offset(vp.x.coerceIn(left + r, max(left + r, right - r)),
                  vp.y.coerceIn(top + r, max(top + r, bottom - r)))
}

// Размещение в пикселях изображения; без заданных размеров берётся 1 000 000.
fun placeImage(items: List<Found>, w: Float, h: Float, r: Float): List<Triple<Int, Float, Float>> =
    Placement.place(items.map { f ->
        val b = f.box
        // A missing box passes null rather than an empty array.
        PItem(b?.let { floatArrayOf(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat()) },
              f.point.x, f.point.y, f.outline)
    }, if (w > 0f) w else 1_000_000f, if (h > 0f) h else 1_000_000f, r)

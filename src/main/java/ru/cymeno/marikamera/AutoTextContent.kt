/*
 * Picks a font size so that one line of text fits its box, then draws that line. It measures the
 * text at shrinking sizes against the maximum width of the surrounding BoxWithConstraints and
 * draws at the size it settles on. The invoke extension only runs inside such a box, because it
 * reads its constraints.
 */
package ru.cymeno.marikamera

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

/** Содержимое `AutoText`: уменьшает размер шрифта, пока строка не уложится в 90% доступной ширины. */
internal class AutoTextContent(
    private val color: Color,
    private val weight: FontWeight,
    private val maxSp: Float,
    private val minSp: Float,
    private val measurer: TextMeasurer,
    private val text: String,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val maxW = constraints.maxWidth
        val base = LocalTextStyle.current.merge(TextStyle(color = color, fontWeight = weight, fontFamily = GOLOS))
        var size = maxSp
        // With unbounded width there is nothing to fit against, so the text stays at maxSp.
        if (maxW != Constraints.Infinity) {
            while (size > minSp && measurer.measure(text, base.copy(fontSize = size.sp), softWrap = false, maxLines = 1).size.width > (maxW * 0.90f)) {
                // Each pass shrinks the size by 8%, so 24sp becomes 22.08sp and then about
                // 20.31sp.
                size *= 0.92f
            }
        }
        // The last shrink can drop below minSp, so the style clamps it back; text still too wide
        // at minSp gets an ellipsis.
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = base.copy(fontSize = size.coerceAtLeast(minSp).sp),
        )
    }
}

package ru.cymeno.marikamera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Вышивка: мотивы задаются строками-сетками, где '#' — закрашенная клетка.

// Палитра
val RED = Color(0xFF9D0F10)
val PINK = Color(0xFFDC5A6D)
val LINEN = Color(0xFFFAF8F5)
val LINEN_D = Color(0xFFE6D0A8)
val INK = Color(0xFF1A1414)
val MUTE = Color(0xFF82766F)

// Завиток (7×7) для каймы
private val SCROLL = arrayOf(
    ".......",
    ".#####.",
    ".#...#.",
    ".#.#.#.",
    ".#.###.",
    ".#.....",
    "......."
)

// Меандр (6×6) для кромки
object Motifs {
    val MEANDER = arrayOf(
        "######",
        "#.....",
        "#.###.",
        "#.#.#.",
        "#...#.",
        "#####.",
    )
}

// Стежок гладью: закрашенные клетки = квадратики размера cell без зазора — швы
// слипаются в сплошную вышивку
fun DrawScope.stitch(
    m: Array<String>,
    x: Float,
    y: Float,
    cell: Float,
    color: Color,
    flip: Boolean = false,
) {
    // Width comes from the first row; every row must be at least this long, and an empty array
    // throws here.
    val w = m[0].length
    m.forEachIndexed { ry, row ->
        row.forEachIndexed { cx, c ->
            if (c == '#') {
                // With flip, columns are read right to left, so column 0 is drawn at w − 1.
                val px = if (flip) (w - 1 - cx) else cx
                drawRect(
                    color = color,
                    topLeft = Offset(x + px * cell, y + ry * cell),
                    size = androidx.compose.ui.geometry.Size(cell + 0.5f, cell + 0.5f)
                )
            }
        }
    }
}

// Бордюрный мотив, вписанный в прямоугольник
@Composable
fun Motif(
    m: Array<String>,
    modifier: Modifier,
    color: Color = RED,
) {
    Canvas(modifier = modifier) {
        // The smaller fit keeps cells square. For a 70×20 canvas and a 7×5 grid, cell = min(10, 4)
        // = 4, and the grid is centred with x0 = 21, y0 = 0.
        val cell = minOf(
            size.width / m[0].length,
            size.height / m.size
        )
        val x0 = (size.width - cell * m[0].length) / 2f
        val y0 = (size.height - cell * m.size) / 2f
        stitch(m, x0, y0, cell, color)
    }
}

// Холст с переплетом
@Composable
fun Linen(modifier: Modifier) {
    Canvas(modifier) {
        drawRect(LINEN)
        val w = 3.dp.toPx()
        for (x in generateSequence(0f) { it + w }.takeWhile { it < size.width }) {
            drawLine(LINEN_D.copy(alpha = 0.45f), Offset(x, 0f), Offset(x, size.height), 0.6f)
        }
        for (y in generateSequence(0f) { it + w }.takeWhile { it < size.height }) {
            drawLine(LINEN_D.copy(alpha = 0.30f), Offset(0f, y), Offset(size.width, y), 0.6f)
        }
    }
}

// Лента: ничего не рисует
@Composable
fun BandRow(
    modifier: Modifier = Modifier,
    color: Color = PINK,
) {
}

// Кайма: алая полоса сверху и ряд завитков, повёрнутых на 45°; каждый второй
// завиток зеркалится (белый на алом)
@Composable
fun Kaima(
    modifier: Modifier = Modifier.fillMaxWidth(),
    cell: Dp = 3.dp,
    cellSize: Dp = 2.dp,
) {
    // высота: 7 клеток по диагонали (7·√2) плюс алая полоса
    Canvas(modifier.height(cell * (9.8994f) + cellSize)) {
        val c = cell.toPx()
        val w = 7 * c * 1.4142f // ширина повёрнутого мотива 7×7
        // алая лента сверху
        drawRect(RED, Offset.Zero, size = androidx.compose.ui.geometry.Size(size.width, cellSize.toPx()))
        // Example: width 300 px, c = 3 gives w ≈ 29.7, n = 10 + 1 = 11. Then x0 = (300 − 326.7)/2
        // ≈ −13.4, so motifs start off-screen on the left.
        val n = (size.width / w).toInt() + 1
        // на один мотив больше, чтобы перекрыть края
        val span = n + 1
        val x0 = (size.width - n * w) / 2f
        val y0 = cellSize.toPx() + w / 2f - 0.3f * c
        for (i in 0 until span) {
            val cx = x0 + i * w
            for (r in 0 until 7) {
                for (q in 0 until 7) {
                    // каждый второй мотив зеркалится
                    val ch = SCROLL[r][if (i % 2 == 1) 6 - q else q]
                    // '.' cells are painted red too, so each motif fills its whole 7×7 diamond.
                    val color = if (ch == '#') Color.White else RED
                    val ox = (q - 3) * c
                    val oy = (r - 3) * c
                    // Half-side slightly over c/2, so neighbouring cells overlap a little and no
                    // gaps show between the rotated squares.
                    val h = c * 0.51f
                    val path = androidx.compose.ui.graphics.Path()
                    listOf(
                        Offset(-h, -h), Offset(h, -h), Offset(h, h), Offset(-h, h)
                    ).forEachIndexed { k, o ->
                        val x = ox + o.x
                        val y = oy + o.y
                        // Rotate the cell corner by 45° about the motif centre (cx, y0): x' = (x −
                        // y)/√2, y' = (x + y)/√2. A corner at (c, 0) lands c/√2 right of and below
                        // the centre.
                        val px = cx + (x - y) / 1.4142f
                        val py = y0 + (x + y) / 1.4142f
                        if (k == 0) path.moveTo(px, py) else path.lineTo(px, py)
                    }
                    path.close()
                    drawPath(path, color)
                }
            }
        }
    }
}

// Меандр льном на алом, повторяется по высоте. mirror — зеркально по ширине:
// правый край читается как пара
@Composable
fun MeanderEdge(
    modifier: Modifier,
    mirror: Boolean = false,
) {
    Canvas(modifier) {
        drawRect(RED)
        val m = Motifs.MEANDER
        // One extra column of width leaves half a cell of red on each side, matching the x offset
        // of 0.5·cell.
        val cell = size.width / (m[0].length + 1)
        val stripe = m.size * cell
        var y = 0f
        while (y < size.height) {
            stitch(m, cell * 0.5f, y, cell, LINEN, mirror)
            y += stripe
        }
    }
}

// Торец рушника: кайма с мелкой клеткой; edge и mirror не используются
@Composable
fun TowelEnd(
    modifier: Modifier = Modifier.fillMaxWidth(),
    edge: Dp = 1.6.dp,
    mirror: Boolean = false,
) {
    Kaima(modifier, 1.8.dp, 1.5.dp)
}

// Заливка льном
fun DrawScope.linenFill() {
    drawRect(LINEN)
}

fun DrawScope.meanderEdges(edge: Float, top: Float = 0f) {
}

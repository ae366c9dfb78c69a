package ru.cymeno.marikamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun plural(n: Int) = when {
    // 11 is excluded, so 1 and 21 give "предмет" and 11 falls through to "предметов". Negative n
    // keeps its sign under %, so it always ends in the fallback.
    n % 10 == 1 && n % 100 != 11 -> "предмет"
    // Checked after the "one" rule and before the fallback. Last digits 2–4 take "предмета" except
    // 12–14, e.g. 22 → "предмета", 13 → "предметов".
    n % 10 in 2..4 && n % 100 !in 12..14 -> "предмета"
    else -> "предметов"
}

/** Лист-«полотенце»: скруглённый верх, фон LINEN. */
fun Modifier.towelSheet() = this
    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
    .background(LINEN)

/** Крупная скруглённая кнопка с иконкой и необязательной подписью. */
@Composable
fun BigBtn(text: String, iconId: Int, modifier: Modifier, active: Boolean, onClick: () -> Unit) {
    // Активная кнопка: сплошной красный фон и светлый текст, иначе обводка цветом INK и такой же текст.
    val fg = if (active) LINEN else INK
    Row(
        modifier = modifier.heightIn(min = 50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (active) RED else Color.Transparent)
            .border(1.5.dp, if (active) RED else INK, RoundedCornerShape(25.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // With no caption the content description is null and the icon is skipped by accessibility
        // services.
        Icon(painterResource(iconId), if (text.isNotEmpty()) text else null, Modifier.size(18.dp), fg)
        if (text.isNotEmpty()) Spacer(Modifier.width(6.dp))
        // fill = false lets the caption take only the width it needs within the space left, so
        // icon and text stay centred together.
        if (text.isNotEmpty()) AutoText(text, fg, 14f, 8f,
            if (active) FontWeight.Bold else FontWeight.Medium, Modifier.weight(1f, fill = false))
    }
}

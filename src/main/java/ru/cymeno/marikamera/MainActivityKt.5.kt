package ru.cymeno.marikamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WordPanel(items: List<Found>, selectedIndex: Int, entry: Entry?,
              onSelect: (Int) -> Unit, placeholder: String, compact: Boolean = false) {
    var sheet by remember { mutableStateOf<Entry?>(null) }
    // The open sheet keeps the entry that was tapped, so it stays open even if the selected entry
    // changes; closing it sets the value back to null.
    sheet?.let { e -> DefSheet(e) { sheet = null } }   // толкование, всплывает поверх

    val scroll = rememberScrollState()
    Column(Modifier.fillMaxWidth()
        .padding(horizontal = 22.dp, vertical = 6.dp)) {

        // Основная полоса: одно слово во всю ширину, тап на иконку → толкование.
        Box(Modifier.fillMaxWidth().heightIn(min = 96.dp), contentAlignment = Alignment.CenterStart) {
            // With no entry, the placeholder fills the top strip, but the word grid below still
            // shows any items.
            if (entry == null) {
                Text(placeholder, color = MUTE, fontSize = 17.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // номер «№ k · N слов»
                        if (selectedIndex >= 0 && items.size > 1)
                            // The counter appears only when something is selected and there is
                            // more than one word. selectedIndex is zero-based, so index 0 reads "№
                            // 1".
                            Text("№ ${selectedIndex + 1} · ${items.size} ${plural(items.size)}",
                                color = MUTE, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AutoText(entry.title, INK, if (compact) 46f else 58f, 14f, FontWeight.Bold,
                                Modifier.weight(1f))
                            // слово требует проверки — помечаем ⚠
                            if (entry.needsCheck && !entry.noMhr)
                                // The warning is skipped for entries with no translation, since
                                // "нет перевода" is shown instead.
                                Text(" ⚠", color = RED, fontSize = 15.sp)
                        }
                        if (entry.noMhr) Text("нет перевода", color = MUTE, fontSize = 15.sp)
                        else AutoText(entry.ruStress, RED, 22f, 11f, FontWeight.Medium)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Круглая кнопка толкования
                    if (entry.def != null) {
                        // The button exists only when the entry has a definition, so the sheet is
                        // never opened without one.
                        Box(Modifier.size(38.dp).clip(CircleShape)
                                .border(1.5.dp, INK, CircleShape)
                                .clickable { sheet = entry },
                            contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_info), "Толкование",
                                modifier = Modifier.size(22.dp), tint = INK)
                        }
                    }
                }
            }
        }

        // Нарезка найденных слов — 2 колонки; под словом — перевод (ru).
        if (items.isNotEmpty()) {
            LaunchedEffect(selectedIndex) {
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE1DAD4)))
            Spacer(Modifier.height(4.dp))
            items.chunked(2).forEachIndexed { row, pair ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The chunk position maps back to the flat list index. Row 2, column 1 gives
                    // index 5, which is shown as "6" and passed to onSelect.
                    pair.forEachIndexed { col, f ->
                        val idx = row * 2 + col
                        val sel = idx == selectedIndex
                        // Each cell takes equal weight, so a row splits into two equal halves.
                        Row(Modifier.weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onSelect(idx) }
                                .padding(horizontal = 2.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Номер ячейки — фиксированной ширины.
                            Text("${idx + 1}", modifier = Modifier.width(22.dp),
                                color = RED, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Column(Modifier.weight(1f)) {
                                AutoText(f.entry.title,
                                    if (sel) RED else INK, 17f, 11f, FontWeight.Bold)
                                Text(if (f.entry.noMhr) "нет перевода" else f.entry.ru,
                                    color = MUTE, fontSize = 12.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = false,
                                    lineHeight = 14.sp)
                            }
                        }
                    }
                    // With an odd count the last row has one cell, and this spacer keeps it at
                    // half width. For example, 5 items give rows of 2, 2 and 1, and the third row
                    // is padded.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

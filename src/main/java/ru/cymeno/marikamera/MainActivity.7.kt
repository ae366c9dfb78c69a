package ru.cymeno.marikamera

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The DefSheet composable: a modal bottom sheet that lists a word's stress, senses and examples.
private val AMBER = RED

// ---------- лист значения ----------
@Composable
fun DefSheet(e: Entry, onClose: () -> Unit) {
    // Without a definition the composable draws nothing and never calls onClose, so the caller
    // keeps its open state.
    val d = e.def ?: return
    ModalBottomSheet(onDismissRequest = onClose, containerColor = LINEN, contentColor = INK) {
        // The height cap makes long entries scroll inside the sheet.
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .navigationBarsPadding().padding(bottom = 16.dp)) {
            // A blank stressed form falls back to the bare headword, so the title is never empty.
            Text(d.stress.ifBlank { e.word }, color = INK, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Text(e.ruStress, color = RED, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            d.senses.forEachIndexed { i, sn ->
                Row {
                    // Senses are numbered from 1, so index 0 shows "1. ".
                    Text("${i + 1}. ", color = AMBER, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The label and its trailing space appear only when the label is non-blank.
                    Text((if (sn.lab.isNotBlank()) sn.lab + " " else "") + sn.d, color = INK, fontSize = 16.sp)
                }
                for (ex_ in sn.ex) {
                    Text("• ${ex_.mhr} — ${ex_.ru}", color = MUTE, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 18.dp, top = 4.dp))
                }
                Spacer(Modifier.height(10.dp))
            }
            Text("Источник: ${d.source}", color = MUTE, fontSize = 12.sp)
        }
    }
}

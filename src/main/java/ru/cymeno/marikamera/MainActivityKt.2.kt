package ru.cymeno.marikamera

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The copy button shares the heading's red.
 */
private val AMBER = RED
private val DEEP = LINEN

// Shows the crash text of the previous launch with buttons to copy it and to close the screen.
@Composable
fun CrashScreen(text: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The two paddings add up, so the top inset is 20 + 30 = 50 dp while the other sides get 20
    // dp.
    Column(
        modifier = Modifier.fillMaxSize().background(DEEP).padding(20.dp).padding(top = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("Прошлый запуск завершился сбоем", color = RED, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Сделайте скриншот или скопируйте текст и пришлите разработчику.", color = INK, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the trace only the height left after the headings and button row, so
        // the buttons stay on screen however long the text is; verticalScroll lets it scroll
        // within that space.
        Text(text, color = INK, fontSize = 11.sp, modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("crash", text))
                android.widget.Toast.makeText(ctx, "Скопировано", android.widget.Toast.LENGTH_SHORT).show()
            }, colors = ButtonDefaults.buttonColors(containerColor = AMBER)) { Text("Скопировать") }
            // This screen keeps no dismissed state, so closing it is left to the caller.
            OutlinedButton(onClick = onClose) { Text("Закрыть") }
        }
    }
}

// --- Декоративная полоса орнамента ---
@Composable
fun OrnamentStrip(modifier: Modifier = Modifier.fillMaxWidth().height(12.dp)) { BandRow(modifier) }

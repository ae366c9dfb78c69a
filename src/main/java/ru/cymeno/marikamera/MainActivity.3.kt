package ru.cymeno.marikamera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Home(onLive: () -> Unit, onShoot: () -> Unit, onGallery: () -> Unit, onSettings: () -> Unit = {}) {
    val cfg = LocalConfiguration.current
    // Компактная раскладка для низких экранов или крупного шрифта
    val compact = cfg.screenHeightDp < 720 || cfg.fontScale > 1.15f
    // A square screen counts as portrait.
    val landscape = cfg.screenWidthDp > cfg.screenHeightDp
    Column(Modifier.fillMaxSize().background(LINEN), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Kaima(Modifier.fillMaxWidth().statusBarsPadding())
        // The order of modifiers matters. The outer 8dp is a margin, the clip keeps the ripple
        // circular, and the inner 10dp pads the 24dp icon to a 44dp tap target.
        Box(Modifier.fillMaxWidth()) {
            Icon(
                painter = painterResource(R.drawable.ic_settings), contentDescription = "Настройки",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)
                    .clip(CircleShape).clickable { onSettings() }.padding(10.dp).size(24.dp),
                tint = INK)
        }
        // In landscape the content scrolls instead of being squeezed into the short screen height.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (landscape) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = if (compact) 20.dp else 32.dp, vertical = if (compact) 4.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Three equal weight(1f) spacers split the leftover height evenly: above the logo,
            // above the camera button and above the disclaimer.
            Spacer(Modifier.weight(1f))
            AppLogo(size = if (compact) 64 else 112)
            Spacer(Modifier.height(if (compact) 8.dp else 20.dp))
            AutoText("Мо тиде?", INK, if (compact) 40f else 52f, 26f, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Наведи камеру — узнай, как это по-марийски", color = MUTE, fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.weight(1f))

            // Главное действие: сфотографировать — кнопка + текст под ней
            Box(
                modifier = Modifier.size(if (compact) 80.dp else 112.dp).background(RED, CircleShape).clickable(onClick = onShoot),
                contentAlignment = Alignment.Center
            ) { Icon(painterResource(R.drawable.ic_camera), "Снять фото", tint = LINEN, modifier = Modifier.size(48.dp)) }
            Spacer(Modifier.height(10.dp))
            Text("Снять фото", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Medium)

            Spacer(Modifier.height(if (compact) 12.dp else 22.dp))

            // Вторичные действия — две равноширокие пилюли, всегда на одной строке
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights give both pills the same width whatever their label length.
                PillButton("Галерея", R.drawable.ic_gallery, Modifier.weight(1f), onGallery)
                PillButton("Живой режим", R.drawable.ic_live, Modifier.weight(1f), onLive)
            }
            Spacer(Modifier.weight(1f))
            Text("Распознавание может ошибаться. Проверяйте перевод.", color = RED, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text("Acme Studio · луговой марийский", color = MUTE, fontSize = 12.sp)
        }
        // The navigation bar inset is applied once around the towel and the banner, so both sit
        // above the system bar. The 6dp gap is added after that inset.
        Column(Modifier.navigationBarsPadding().padding(bottom = 6.dp)) {
            TowelEnd()
            AdBanner()
        }
    }
}

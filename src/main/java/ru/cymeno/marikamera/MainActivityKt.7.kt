package ru.cymeno.marikamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of MainActivity.kt draws the top bar: a round back button, an optional
// caption, and an optional chip that shows the current title.

// Translucent black backdrop behind the bar's controls.
private val SHADE = Color(0x99000000)

@Composable
fun TopBar(
    onBack: () -> Unit,
    title: String?,
    onChipClick: (() -> Unit)?,
    showGreeting: Boolean = false,
    dark: Boolean = false,
) {
    // Dark mode skips the status-bar inset, so the bar sits flush at the top instead of being
    // pushed below the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!dark) Modifier.statusBarsPadding() else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (dark) Color.Transparent else SHADE)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "Назад",
                    modifier = Modifier.size(24.dp),
                    tint = if (dark) INK else Color.White,
                )
            }

            if (showGreeting) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "Мо тиде?",
                    color = if (dark) INK else Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Takes all leftover width, pinning the chip to the end edge.
            Spacer(Modifier.weight(1f))

            // The chip appears only when both a title and a click handler are given; if either is
            // null, nothing is drawn after the spacer.
            if (title != null && onChipClick != null) {
                // The clip comes before background and clickable so the fill and ripple stay
                // inside the rounded shape. The padding comes after clickable, so the padded area
                // also takes taps.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(SHADE)
                        .border(1.dp, LINEN.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                        .clickable { onChipClick() }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Only an exact "Фото" gets the camera icon, and the check runs on the
                    // unstripped title, so any other text, including a marked one, gets the live
                    // icon.
                    Icon(
                        painter = painterResource(
                            if (title == "Фото") R.drawable.ic_camera else R.drawable.ic_live
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = LINEN,
                    )
                    Spacer(Modifier.width(6.dp))
                    // replace removes every occurrence of each marker, not just a leading one,
                    // because the icon already shows the kind.
                    Text(title.replace("📷 ", "").replace("◉ ", ""), color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }
}

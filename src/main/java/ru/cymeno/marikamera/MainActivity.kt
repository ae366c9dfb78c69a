package ru.cymeno.marikamera

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Single-line text whose font size shrinks from maxSize until it fits widthRatio of the available width.
@Composable
fun AutoText(
    text: String,
    color: Color,
    widthRatio: Float,
    maxSize: Float = 9f,
    fontWeight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier) {
        var size = maxSize
        fun measure(value: Float) =
            measurer.measure(
                text = text,
                style = TextStyle(color = color, fontFamily = CondensedFamily, fontWeight = fontWeight, fontSize = value.sp),
                maxLines = 1,
                softWrap = false,
            )

        var r = measure(size)
        // With unbounded width constraints this limit is infinite, so the text keeps maxSize.
        val maxW: Dp = maxWidth * widthRatio
        val maxWPx = with(LocalDensity.current) { maxW.toPx() }
        // Shrinks in 0.25sp steps with a 3sp floor, so 9sp takes at most 24 re-measures. Text
        // still too wide at 3sp is drawn at 3sp anyway and may overflow.
        while (r.size.width > maxWPx && size > 3f) {
            size -= 0.25f
            r = measure(size)
        }
        // Uses the same style as measure(), so the drawn width matches the width that was checked.
        Text(
            text = text,
            style = TextStyle(color = color, fontFamily = CondensedFamily, fontWeight = fontWeight, fontSize = size.sp),
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
fun AppLogo(sizeDp: Int) {
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape((sizeDp * 0.22f).dp))
            .background(RED),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(scaleX = 1.45f, scaleY = 1.45f),
        )
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() is scoped to the activity, so the same state survives recomposition and
            // the layout switch below.
            val vm: CamViewModel = viewModel()
            val state by vm.state.collectAsState()

            val permLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { _ -> }

            // The Unit key runs the request once when the composition starts, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                val perms = buildList {
                    add(Manifest.permission.CAMERA)
                    add(Manifest.permission.RECORD_AUDIO)
                    // Storage write permission is requested only below API 33, where it still has
                    // an effect.
                    if (Build.VERSION.SDK_INT < 33) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }.toTypedArray()
                permLauncher.launch(perms)
            }

            MaterialTheme(colorScheme = darkColorScheme()) {
                // Width equal to height counts as portrait.
                val isLandscape = LocalConfiguration.current.screenWidthDp >
                    LocalConfiguration.current.screenHeightDp
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    // Плавная смена макета при повороте: AnimatedContent с fade.
                    androidx.compose.animation.AnimatedContent(
                        targetState = isLandscape,
                        transitionSpec = {
                            androidx.compose.animation.fadeIn() togetherWith
                                androidx.compose.animation.fadeOut()
                        },
                        label = "orientation",
                    ) { landscape ->
                        if (landscape) {
                            LandscapeDesign(state = state, vm = vm, onOpenSettings = vm::openSettings)
                        } else {
                            PortraitDesign(state = state, vm = vm, onOpenSettings = vm::openSettings)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a Yandex Mobile Ads sticky banner sized to the screen width inside a Compose layout, or a
 * grey 50 dp placeholder when rendered in inspection mode. The banner view is created once in the
 * AndroidView factory, kept in remembered state, and destroyed when the composable leaves
 * composition.
 */
package ru.cymeno.marikamera

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/** Адаптивный баннер. В Preview — плейсхолдер. */
@Composable
fun AdBanner(modifier: Modifier = Modifier.fillMaxWidth()) {
    // Inspection mode returns before any SDK call, so preview rendering never creates an ad view.
    if (LocalInspectionMode.current) {
        Box(modifier.height(50.dp).background(Color(0x22000000)), contentAlignment = Alignment.Center) {
            Text("баннер 320×50", color = Color.Gray)
        }
        return
    }
    // Holds the view made later inside the factory so the dispose callback can reach it; it stays
    // null if creation threw, and then destroy is skipped.
    val holder = remember { mutableStateOf<BannerAdView?>(null) }
    // Keyed on Unit, so it is set up once; runCatching keeps a failing destroy from crashing
    // disposal.
    DisposableEffect(Unit) { onDispose { runCatching { holder.value?.destroy() } } }
    AndroidView(modifier = modifier, factory = { ctx ->
        FrameLayout(ctx).apply {
            // Any SDK exception is logged and leaves an empty FrameLayout, so the layout still
            // renders.
            runCatching {
                val bv = BannerAdView(ctx)
                val dm = ctx.resources.displayMetrics
                // Converts screen width from pixels to dp for the size API, e.g. 1080 px at
                // density 2.625 gives 411 dp.
                val widthDp = Math.round(dm.widthPixels / dm.density)
                bv.setAdSize(BannerAdSize.stickySize(ctx, widthDp))
                // All four callbacks are empty, so load failures are not retried here.
                bv.setBannerAdEventListener(object : BannerAdEventListener {
                    override fun onAdLoaded() {}
                    override fun onAdFailedToLoad(adRequestError: AdRequestError) {}
                    override fun onAdClicked() {}
                    override fun onImpression(impressionData: ImpressionData?) {}
                })
                addView(bv, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // Loading starts after the view is attached; holder is set only if no step above
                // threw.
                bv.loadAd(AdRequest.Builder(Ads.BANNER_ID).build())
                holder.value = bv
            }.onFailure { Log.w("MoTideAds", "banner", it) }
        }
    })
}

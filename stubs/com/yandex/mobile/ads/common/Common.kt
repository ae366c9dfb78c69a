// Stand-in for the ad SDK (com.yandex.mobile.ads, not served here): the members Ads.kt and
// AdBanner.kt call. No network; callbacks come on the main thread, as the SDK's do.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    fun initialize(context: Context, onInitialized: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onInitialized)
    }
}

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String)

class AdError(val description: String)

class ImpressionData(val rawData: String)

// Stand-in for the ad SDK's banner (com.yandex.mobile.ads, not served here): a solid strip with
// the word «Реклама», sized by its BannerAdSize, that reports loaded.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize(val widthDp: Int, val heightDp: Int) {
    companion object {
        fun stickySize(context: Context, widthDp: Int) = BannerAdSize(widthDp, 50)
    }
}

class BannerAdView(context: Context) : TextView(context) {
    private var size = BannerAdSize(320, 50)
    private var listener: BannerAdEventListener? = null

    init {
        text = "Реклама"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0x3A, 0x5A, 0x8C))
        setTextColor(Color.WHITE)
    }

    fun setAdSize(s: BannerAdSize) { size = s }

    fun setBannerAdEventListener(l: BannerAdEventListener?) { listener = l }

    /**
     * Ignores the request and never fails: onAdLoaded then onImpression with null are posted,
     * where the real SDK loads over the network and may fail.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(); listener?.onImpression(null) }
    }

    fun destroy() { listener = null }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (size.heightDp * resources.displayMetrics.density).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}

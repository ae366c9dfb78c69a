// Stand-in for the ad SDK's interstitials (com.yandex.mobile.ads, not served here): a load answers
// with an ad, posted to the main thread; show reports shown, then dismissed. Only a test may set
// failLoads, to make loads fail.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface InterstitialAdLoadListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdDismissed()
    fun onAdFailedToShow(adError: AdError)
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class InterstitialAdLoader(private val context: Context) {
    fun loadAd(request: AdRequest, listener: InterstitialAdLoadListener) {
        val main = Handler(Looper.getMainLooper())
        if (failLoads) main.post { listener.onAdFailedToLoad(AdRequestError(3, "no fill: ${request.adUnitId}")) }
        else main.post { listener.onAdLoaded(InterstitialAd(request.adUnitId)) }
    }

    companion object {
        @Volatile var failLoads = false
    }
}

class InterstitialAd(val adUnitId: String) {
    private var listener: InterstitialAdEventListener? = null

    fun setAdEventListener(l: InterstitialAdEventListener?) { listener = l }

    fun show(activity: Activity) {
        val main = Handler(Looper.getMainLooper())
        main.post { listener?.onAdShown(); listener?.onAdImpression(null) }
        main.post { listener?.onAdDismissed() }
    }
}

/*
 * Keeps one Yandex interstitial ad preloaded and decides when to show it. init starts the SDK, and
 * its ready callback triggers loadInter. maybeInterstitial shows the cached ad only after enough
 * recognitions and a minimum gap, then runs the caller's continuation and preloads the next. State
 * lives in singleton fields, and load retries are posted to a main-thread Handler.
 */
package ru.cymeno.marikamera

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

object Ads {
    private const val TAG = "MoTideAds"

    const val BANNER_ID = "YANDEX_BANNER_AD_UNIT_ID"
    const val INTER_ID  = "YANDEX_INTERSTITIAL_AD_UNIT_ID"

    // каденс показа полноэкранной рекламы
    private const val MIN_GAP_MS = 3 * 60_000L   // не чаще 1 раза в 3 мин
    /**
     * maybeInterstitial shows nothing while recognitions is below this; this object only reads
     * recognitions, so callers must increment it.
     */
    private const val MIN_RECOGNITIONS = 3        // не сразу

    /**
     * Volatile because the SDK init callback sets it; loadInter does nothing until it is true.
     */
    @Volatile var ready = false
        private set

    private var inter: InterstitialAd? = null
    private var loader: InterstitialAdLoader? = null
    /**
     * Blocks a second request while one is in flight; together with the inter check, at most one
     * ad is loaded or loading.
     */
    private var loading = false
    private var showing = false
    /**
     * Starting at 0 means the first show passes the gap check at once.
     */
    private var lastShown = 0L
    var recognitions = 0
    internal var fails = 0
    internal val h = Handler(Looper.getMainLooper())


    // ---- SDK ----
    fun init(a: Activity) {
        runCatching {
            // The loader exists before initialize completes, so loadInter finds it once ready is
            // set.
            loader = InterstitialAdLoader(a.applicationContext)
            MobileAds.initialize(a.applicationContext) {
                ready = true
                loadInter()
            }
        }.onFailure { Log.w(TAG, "init", it) }
    }

    internal fun loadInter() {
        runCatching {
            // This return leaves loadInter itself; a request is skipped if the SDK is not ready,
            // an ad is cached, or a load is running.
            if (!ready || inter != null || loading) return
            val l = loader ?: return
            loading = true
            l.loadAd(AdRequest.Builder(INTER_ID).build(), object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loading = false
                    inter = ad
                    fails = 0
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    loading = false
                    fails += 1
                    // Linear backoff: 20 s after the first failure, 40 s after the second, up to
                    // 100 s after the fifth; after that only a later loadInter call, such as from
                    // maybeInterstitial, tries again.
                    if (fails <= 5) h.postDelayed({ loadInter() }, 20_000L * fails) // редкие ретраи
                }
            })
        }.onFailure { loading = false; Log.w(TAG, "loadInter", it) }
    }

    /** Полноэкранная сначала, then() — после того как она закроется (или сразу если не показана). */
    fun maybeInterstitial(a: Activity?, then: () -> Unit) {
        runCatching {
            val ad = inter
            val now = System.currentTimeMillis()
            // If any check fails, a refill is requested and then runs at once, so the caller is
            // never blocked; e.g. 120000 ms since the last show is under 180000, so no ad.
            if (a == null || ad == null || showing ||
                recognitions < MIN_RECOGNITIONS ||
                (now - lastShown) < MIN_GAP_MS) { loadInter(); then(); return@runCatching }
            // Clearing the cache before showing keeps this ad from being shown twice and lets
            // loadInter fetch a replacement.
            inter = null
            showing = true
            // Dismissal and show failure both call proceed, so done lets then run at most once.
            var done = false
            val proceed = {
                if (!done) {
                    done = true
                    showing = false
                    // The gap is measured from when the ad closes, not when it opened.
                    lastShown = System.currentTimeMillis()
                    runCatching { ad.setAdEventListener(null) }
                    then()
                    loadInter() // подложить следующую
                }
            }
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {}
                override fun onAdDismissed() = proceed()
                override fun onAdFailedToShow(adError: AdError) = proceed()
                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
            })
            ad.show(a)
        }.onFailure {
            // On an exception, showing is reset and then still runs, so the caller's flow
            // continues.
            Log.w(TAG, "show", it); showing = false; then()
        }
    }
}

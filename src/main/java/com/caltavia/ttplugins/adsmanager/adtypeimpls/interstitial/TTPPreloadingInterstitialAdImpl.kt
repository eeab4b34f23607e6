/*
 * Runs interstitial ads for one ad unit key through the Google Mobile Ads interstitial preloader
 * and relays their lifecycle to a TTPInterstitialAdListener. startPreloading must run first so the
 * preloader fills a buffer. Its callbacks report loads and failures to the listener, and the ready
 * signal is sent once until a failure with nothing buffered resets it. show polls one buffered ad
 * on the main thread, attaches the shared full-screen callback and a paid-event listener, and
 * presents it. disable calls destroyAll on the preloader and notifies the listener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPPreloadingInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var key: String,
    private var interstitialAdsListener: TTPInterstitialAdListener
) : TTPAdmobBaseAd(serviceMap), TTPAdmobInterstitialPreload {
    /**
     * Limits onAdIsReady to one call per ready period. It is set on the first successful preload
     * and cleared only when a preload fails while no ad is available.
     */
    private var adIsReadySent = false
    /**
     * preloadNumOfAds becomes the buffer size, so 2 keeps up to two ads loaded. The ad request is
     * built once here from consentData as it stands at this call.
     */
    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")
        val configuration =
            PreloadConfiguration.Builder(key)
                .setBufferSize(preloadNumOfAds)
                .setAdRequest(mRequestHandler.createAdRequestWithExtras(consentData))
                .build()
        InterstitialAdPreloader.start(
            key,
            configuration,
            preloadCallbacks
        )
    }

    override fun show() {
        // Presenting must happen on the main thread, so both the availability check and the poll
        // run inside the launched block.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isLoaded()) {
                Log.e(TAG, "show:: interstitial ad not available")
                return@launch
            }
            // pollAd takes the next buffered ad. It can still return null if the buffer empties
            // between isLoaded and this call.
            InterstitialAdPreloader.pollAd(key)?.apply {
                // The qualified this picks the outer class's callback rather than the ad's
                // property of the same name that is being assigned.
                fullScreenContentCallback = this@TTPPreloadingInterstitialAdImpl.fullScreenContentCallback
                // Each paid event goes to the listener twice, first as ILRD data tagged with key
                // and then as revenue paid. It is then forwarded to the ROAS postback with the
                // ad's own unit id.
                onPaidEventListener = OnPaidEventListener { adValue ->
                    val ilrdData = createILRDData(adValue)
                    ilrdData.setAdUnitId(key)
                    reportOnILRD(ilrdData, key)
                    interstitialAdsListener.onAdRevenuePaid(this@TTPPreloadingInterstitialAdImpl, ilrdData)
                    mintegralROASDataPostback(adValue, adUnitId)
                }
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
                updateResponseInfoAndNetworkName(responseInfo)
                this.show(mAppInfo.activity)
            } ?: run {
                Log.e(TAG, "show:: interstitial ad not available")
            }
        }
    }

    /**
     * Loading is driven only by startPreloading, so this method always throws.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this.javaClass.simpleName}")
    }

    /**
     * True only while the preloader holds at least one ad for key.
     */
    override fun isLoaded(): Boolean {
        return InterstitialAdPreloader.isAdAvailable(key)
    }

    override fun disable() {
        InterstitialAdPreloader.destroyAll()
        interstitialAdsListener.disableAd()
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    /**
     * This implementation has no max values, so these three getters return null.
     */
    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    companion object {
        private const val TAG = "TTPPreloadingInterstitialAdImpl"
    }

    private val preloadCallbacks: PreloadCallbackV2 = object : PreloadCallbackV2() {
        override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
            Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
            updateResponseInfoAndNetworkName(responseInfo)
            // adValue comes from the base class, not from this callback. Revenue is reported only
            // when it is non-null.
            interstitialAdsListener.onLoaded(this@TTPPreloadingInterstitialAdImpl, adValue, key, false)
            adValue?.apply {
                interstitialAdsListener.onAdRevenueReceived(this)
            }
            if (!adIsReadySent) {
                interstitialAdsListener.onAdIsReady(adNetwork)
                adIsReadySent = true
            }
        }

        override fun onAdFailedToPreload(
            preloadId: String,
            adError: AdError
        ) {
            Log.e(TAG, "onAdFailedToPreload:: $preloadId, ${adError.message}")
            // A failed refill while another ad is still buffered is only logged, so the ready
            // state stays. The cast below throws if the error is not a LoadAdError.
            if (!isLoaded()) {
                adIsReadySent = false
                adError as LoadAdError
                adError.responseInfo?.apply {
                    updateResponseInfoAndNetworkName(this)
                }
                interstitialAdsListener.onFailedToLoad(
                    this@TTPPreloadingInterstitialAdImpl,
                    adError.message,
                    null,
                    isFailedToLoadAll = true
                )
                interstitialAdsListener.onAdIsNotReady(adError.message, adNetwork)
            }
        }

        // Exhaustion is only logged. Readiness follows isLoaded and the failure path instead.
        override fun onAdsExhausted(preloadId: String) {
            Log.e(TAG, "onAdsExhausted:: $preloadId")
        }
    }

    private val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Both the dismiss and show-failure paths reset the cached flag that preloading and
            // show set to "true".
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            Log.d(TAG, "onAdDismissedFullScreenContent::")
            interstitialAdsListener.onClosed(this@TTPPreloadingInterstitialAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            Log.e(TAG, "onAdFailedToShowFullScreenContent::")
            interstitialAdsListener.onShowFailed(this@TTPPreloadingInterstitialAdImpl, error.message, key)
        }

        override fun onAdImpression() {
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(tag, "adWillPresentFullScreenContent for key = $key")
            interstitialAdsListener.onShown(this@TTPPreloadingInterstitialAdImpl)
        }

        override fun onAdClicked() {
            interstitialAdsListener.onClick(this@TTPPreloadingInterstitialAdImpl)
        }
    }
}

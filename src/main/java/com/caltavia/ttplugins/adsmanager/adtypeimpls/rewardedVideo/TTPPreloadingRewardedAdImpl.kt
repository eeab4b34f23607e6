/*
 * Wraps the Google Mobile Ads rewarded preloader for one ad unit key and reports its lifecycle to
 * a TTPRewardedAdsListener. startPreloading must run first: it starts the preloader with
 * preloadCallbacks, which report loads, revenue and readiness. show then takes one buffered ad on
 * the main thread, attaches fullScreenContentCallback and paid-event reporting, and displays it.
 * The callbacks share adIsReadySent so that onAdIsReady fires once per ready period.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPPreloadingRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var key: String,
    private var rewardedAdsListener: TTPRewardedAdsListener,
) : TTPAdmobBaseAd(serviceMap),
    TTPAdmobRvPreload {

    /**
     * Set after the first onAdIsReady and cleared only in onAdFailedToPreload when no ad is left,
     * so repeated preloads do not re-announce readiness.
     */
    private var adIsReadySent: Boolean = false

    companion object {
        private const val TAG = "TTPPreloadingRewardedAdImpl"
    }

    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")
        // The buffer size is how many ads the preloader keeps ready, and the request carries
        // consent extras. The same key is the ad unit id and the preloader id, so isLoaded and
        // pollAd look up this buffer.
        val preloadConfig = PreloadConfiguration.Builder(key)
            .setBufferSize(preloadNumOfAds)
            .setAdRequest(
                mRequestHandler.createAdRequestWithExtras(
                    consentData
                )
            )
            .build()
        RewardedAdPreloader.start(key, preloadConfig, preloadCallbacks)
    }

    /**
     * The listener is told first, then every preloader is destroyed, not only the one for this
     * key.
     */
    override fun disable() {
        rewardedAdsListener.disableAd()
        RewardedAdPreloader.destroyAll()
    }

    /**
     * Loading is driven entirely by the preloader, so callers must use startPreloading instead.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this.javaClass.simpleName}")
    }

    /**
     * True while the buffer for key holds at least one ad.
     */
    override fun isLoaded(): Boolean {
        return RewardedAdPreloader.isAdAvailable(key)
    }

    private val network: String
        get() = adNetwork

    /**
     * No MAX values apply to this AdMob path, so all three return null.
     */
    override fun maxAdUnitId(): String? = null
    override fun maxAdFormat(): String? = null
    override fun maxNetworkName(): String? = null

    /**
     * One instance is reused for every polled ad, and show assigns it before display. Both dismiss
     * and show failure mark RV_CACHED false because the shown ad has left the buffer.
     */
    private val fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(tag, "adWillPresentFullScreenContent for key = $key")
                rewardedAdsListener.onShown(this@TTPPreloadingRewardedAdImpl)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.e(TAG, "onAdFailedToShowFullScreenContent::")
                rewardedAdsListener.onShowFailed(
                    this@TTPPreloadingRewardedAdImpl,
                    error.message,
                    key
                )
            }

            override fun onAdDismissedFullScreenContent() {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.d(TAG, "onAdDismissedFullScreenContent::")
                rewardedAdsListener.onClosed(this@TTPPreloadingRewardedAdImpl)
            }

            override fun onAdImpression() {
                // no need to handle this event
            }

            override fun onAdClicked() {
                rewardedAdsListener.onClick(this@TTPPreloadingRewardedAdImpl)
            }
        }


    private val preloadCallbacks = object : PreloadCallbackV2() {
        override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo?) {
            // The ad has been successfully preloaded.
            // You can show the ad when you're ready.
            Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
            // Runs before the listener calls, which read adValue and network.
            updateResponseInfoAndNetworkName(responseInfo);
            rewardedAdsListener.onLoaded(
                this@TTPPreloadingRewardedAdImpl,
                adValue,
                key,
                false
            )

            // Revenue is forwarded only when adValue is non-null.
            adValue?.let { revenue ->
                rewardedAdsListener.onAdRevenueReceived(revenue)
            }

            // For example, a buffer size of 3 fires onAdPreloaded three times, but onAdIsReady
            // only on the first.
            if (!adIsReadySent) {
                rewardedAdsListener.onAdIsReady(network)
                adIsReadySent = true
            }
        }

        override fun onAdFailedToPreload(
            adUnitId: String, adError: AdError
        ) {
            // The ad failed to preload.
            // Check the adError for the error that occurred.
            Log.e(TAG, "onAdFailedToPreload:: $adUnitId, ${adError.message}")
            // A failed slot is ignored while another buffered ad remains. Only an empty buffer
            // reports the failure and clears adIsReadySent, so the next successful preload
            // announces readiness again.
            if (!isLoaded()) {
                adIsReadySent = false
                // Preload errors are expected to be LoadAdError; any other AdError type makes this
                // cast throw.
                val error = adError as LoadAdError
                adError.responseInfo?.let { updateResponseInfoAndNetworkName(it) }

                rewardedAdsListener.onFailedToLoad(
                    this@TTPPreloadingRewardedAdImpl,
                    error.message,
                    null,
                    true,
                    false
                )
                rewardedAdsListener.onAdIsNotReady(error.message, network)
            }
        }

        // This is only logged, and adIsReadySent is not reset here.
        override fun onAdsExhausted(adUnitId: String) {
            // All preloaded ads are consumed.
            Log.e(TAG, "onAdsExhausted:: $adUnitId")
        }
    }

    override fun show(rewardListener: TTPEarnedRewardListener) {
        // Showing runs on the main thread and show returns at once. With no ad available it only
        // logs, and the listener is not told.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isLoaded()) {
                Log.e(TAG, "show:: rewarded ad not available")
                return@launch
            }

            // Poll for the next available ad.
            val preloadedAd = RewardedAdPreloader.pollAd(key)
            // pollAd removes the ad from the buffer, and a null result falls through to the run
            // block.
            preloadedAd?.let {
                // show the ad if it's not null
                it.fullScreenContentCallback = fullScreenContentCallback
                // Each paid event builds ILRD data tagged with key and reports it through
                // onILRDDataReceived and onAdRevenuePaid. It then posts the Mintegral ROAS data
                // with the ad's own unit id.
                it.setOnPaidEventListener { adValue ->
                    val ilrdData = createILRDData(adValue)
                    ilrdData.adUnitId = key
                    reportOnILRD(ilrdData, key)
                    rewardedAdsListener.onAdRevenuePaid(this@TTPPreloadingRewardedAdImpl, ilrdData)
                    mintegralROASDataPostback(adValue, it.adUnitId)
                }
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
                updateResponseInfoAndNetworkName(it.responseInfo)
                // The reward callback passes the amount, the type and the network refreshed just
                // above for this ad.
                it.show(mAppInfo.activity) { rewardItem ->
                    rewardListener.onUserEarnedReward(
                        rewardItem.amount,
                        rewardItem.type,
                        network
                    )
                }
            } ?: run {
                Log.e(TAG, "show:: interstitial ad not available")
            }
        }

    }

    /**
     * Passes this instance to the listener as the source of the data.
     */
    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(
            this, ilrdData, key
        )
    }
}

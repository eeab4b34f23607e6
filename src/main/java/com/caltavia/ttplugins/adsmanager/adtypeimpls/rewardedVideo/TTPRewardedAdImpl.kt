/*
 * Wraps one AdMob rewarded ad bound to a fixed ad unit key and reports its events to the
 * TTPRewardedAdsListener given at construction. The suspend loadAd starts the request on the main
 * dispatcher and resumes the caller with true or false when the load callback fires; the string
 * overload of loadAd throws instead. show stores a ShowingCallback and then presents the ad. The
 * content callback notifies both that callback and the listener, and a dismissal or a failed show
 * goes through dismissAd, which clears the ad and calls onDismiss.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key : String,
    private val rewardedAdsListener: TTPRewardedAdsListener
) :
    TTPAdmobBaseAd(serviceMap) {

    private var rewardedAd: RewardedAd? = null
    /**
     * Assigned only in show and read by onAdShowedFullScreenContent and dismissAd, so show must
     * run before either of those fires.
     */
    private lateinit var showingCallback: ShowingCallback

    private val fullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                dismissAd()
                rewardedAdsListener.onClosed(this@TTPRewardedAdImpl)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                dismissAd()
                rewardedAdsListener.onShowFailed(this@TTPRewardedAdImpl, error.message)
            }

            override fun onAdImpression() {
            }

            override fun onAdShowedFullScreenContent() {
                rewardedAdsListener.onShown(this@TTPRewardedAdImpl)
                showingCallback.onShow(adNetwork)
            }

            override fun onAdClicked() {
                rewardedAdsListener.onClick(this@TTPRewardedAdImpl)
            }
        }

        private val onPaidEventListener =
            OnPaidEventListener { adValue ->
                val data = createILRDData(adValue)
                // Stamps the constructor key on the data before both listener calls, since
                // createILRDData receives only the ad value.
                data.setAdUnitId(key)
                rewardedAdsListener.onILRDDataReceived(this@TTPRewardedAdImpl, data)
                rewardedAdsListener.onAdRevenuePaid(this@TTPRewardedAdImpl, data)
                mintegralROASDataPostback(adValue, key)
            }

        /**
         * Suspends until one of the two load callbacks resumes it. It returns true with rewardedAd
         * set, or false after onFailedToLoad; if neither callback runs, the caller stays
         * suspended.
         */
        suspend fun loadAd() = suspendCoroutine<Boolean> { continuation ->
            Log.d(tag, "loadAd: ")
            rewardedAdsListener.sendAdRequest()
            // Uses a new scope on the main dispatcher, so the load request runs on the UI thread
            // and is not tied to the caller's scope.
            CoroutineScope(Dispatchers.Main).launch {
                RewardedAd.load(
                    mAppInfo.getActivity(),
                    key,
                    mRequestHandler.createAdRequestWithExtras(consentData),
                    object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            Log.d(tag, "onAdFailedToLoad: $error")
                            updateResponseInfoAndNetworkName(error.responseInfo)
                            rewardedAdsListener.onFailedToLoad(this@TTPRewardedAdImpl, error.message, "default")
                            continuation.resume(false)
                        }

                        override fun onAdLoaded(ad: RewardedAd) {
                            Log.d(tag, "onAdLoaded: ${ad.adUnitId}")
                            // A later successful load replaces any earlier ad held in rewardedAd.
                            rewardedAd = ad
                            rewardedAd?.onPaidEventListener = onPaidEventListener
                            rewardedAd?.fullScreenContentCallback =
                                fullScreenContentCallback
                            updateResponseInfoAndNetworkName(ad.getResponseInfo())
                            rewardedAdsListener.onLoaded(this@TTPRewardedAdImpl, null, "default")
                            continuation.resume(true)
                        }
                    }

                )
            }
        }

        override fun loadAd(key: String) {
            // This class takes its key in the constructor, so only the suspend loadAd() can start
            // a load.
            throw IllegalStateException("loadAd(key: String?) is not supported for TTPRewardedAdImpl")
        }

        override fun isLoaded(): Boolean {
            return rewardedAd != null
        }

        fun show(listener: TTPEarnedRewardListener, callback: ShowingCallback) {
            showingCallback = callback
            // Launched on the main dispatcher. If no ad is loaded, nothing is shown and neither
            // the listener nor the callback is notified.
            CoroutineScope(Dispatchers.Main).launch {
                rewardedAd?.run {
                    show(mAppInfo.getActivity()) { reward ->
                        listener.onUserEarnedReward(
                            reward.amount,
                            reward.type,
                            mAdNetwork
                        )
                    }
                }
            }

        }


        fun dismissAd() {
            // Clearing the ad first makes isLoaded return false before onDismiss runs.
            rewardedAd = null
            showingCallback.onDismiss()
        }

        override fun maxAdUnitId(): String? = null

        override fun maxAdFormat(): String? = null

        override fun maxNetworkName(): String? = null

        override val tag: String get() {
        return "TTPRewardedAdImpl"
    }
}

/*
 * Base class for rewarded video ads that load through AdMob by walking a chain of ad unit keys
 * that subclasses supply. loadAd suspends until one key loads or the last key fails. On success,
 * configureAd attaches the show and paid-event callbacks and stores the ad in rewardedAd, which
 * isLoaded checks. show keeps the caller's ShowingCallback and presents the stored ad. Dismissal
 * or a show failure clears rewardedAd, so another load is needed before the next show. A
 * breadcrumb key tracks whether an ad is cached.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class TTPBaseRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
) : TTPAdmobBaseAd(serviceMap), TTPAdmobRvLoad {

    /**
     * Set by show and read by onWillPresent and dismissAd. Dismissal does not clear it, so it
     * stays set until the next show replaces it.
     */
    protected var showingCallback: ShowingCallback? = null
    protected var rewardedAd: RewardedAd? = null

    /**
     * nextAdUnitKey is read once per load attempt, and null ends loading with failure.
     * currentAdUnitKey labels the show-failure and ILRD reports.
     */
    abstract val nextAdUnitKey: String?
    abstract val currentAdUnitKey: String
    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)
    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)

    protected open fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    protected fun sendAdRequest(key: String, adRequestId: String) {
        rewardedAdsListener.sendAdRequest(key, adRequestId)
    }

    /**
     * The default treats every key as the last one, so each loadAd makes a single attempt unless a
     * subclass overrides this.
     */
    open fun isLastAdUnit() = true

    open fun reportAdFailedToShow(key: String, error: String) {
        rewardedAdsListener.onShowFailed(this, error, key)
    }

    /**
     * One callback object is shared by every ad this instance loads, and configureAd attaches it
     * to each new ad.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            rewardedAdsListener.onClick(this@TTPBaseRewardedAdImpl)
        }

        // Dismissal and show failure both mark the breadcrumb uncached and clear the ad through
        // dismissAd before notifying the listener.
        override fun onAdDismissedFullScreenContent() {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            dismissAd()
            rewardedAdsListener.onClosed(this@TTPBaseRewardedAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            dismissAd()
            reportAdFailedToShow(currentAdUnitKey, error.message)
        }

        override fun onAdImpression() {
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(tag, "adWillPresentFullScreenContent for key = $currentAdUnitKey")
            rewardedAdsListener.onShown(this@TTPBaseRewardedAdImpl)
            onWillPresent()
        }
    }

    open fun onWillPresent() {
        showingCallback?.onShow(network)
    }

    open fun dismissAd() {
        rewardedAd = null
        showingCallback?.onDismiss()
    }

    protected fun configureAd(ad: RewardedAd, key: String) {
        ad.setFullScreenContentCallback(fullScreenContentCallback)
        // Each paid event builds ILRD data stamped with the load key. It then passes that data, in
        // order, to the ILRD report, the revenue listener, the Mintegral postback and the
        // onPaidEvent hook.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.adUnitId = key
            reportOnILRD(ilrdData, currentAdUnitKey)
            rewardedAdsListener.onAdRevenuePaid(this@TTPBaseRewardedAdImpl, ilrdData)
            mintegralROASDataPostback(adValue, ad.adUnitId)
            onPaidEvent(adValue, key)
        }
        // The breadcrumb flips to cached only here, after the callbacks are attached to the ad.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        updateResponseInfoAndNetworkName(ad.responseInfo)
        rewardedAd = ad
    }

    /**
     * Wraps the callback-based AdMob load in suspendCoroutine so the caller gets a single Boolean.
     * Example: with three keys where the first two fail, the first failure launches a nested
     * loadAd for key two. Key two's failure launches one for key three, and the result of that
     * last attempt resumes the outer continuation.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean  = suspendCoroutine { continuation ->
        val key = nextAdUnitKey
        // With no key available, this records a load error code and returns false without
        // contacting AdMob.
        if (key == null) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Load)
            continuation.resume(false)
        } else {
            Log.d(tag, "loadAd: key=$key")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            // A fresh request ID per attempt ties sendAdRequest to the matching loaded or failed
            // report.
            val adRequestId = UUID.randomUUID().toString()
            sendAdRequest(key, adRequestId)

            CoroutineScope(Dispatchers.Main).launch {
                RewardedAd.load(
                    mAppInfo.activity,
                    key,
                    mRequestHandler.createAdRequestWithExtras(consentData),
                    object : RewardedAdLoadCallback() {
                        // configureAd runs first, so the ad is stored and its response info
                        // recorded before the load is reported and the suspended caller resumes.
                        override fun onAdLoaded(ad: RewardedAd) {
                            configureAd(ad, key)
                            reportAdLoaded(key, network, adRequestId)
                            callbackAdLoadedSuccessfully()
                            continuation.resume(true)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            val isLast = isLastAdUnit()
                            reportAdFailedToLoad(key, error.message, isLast, adRequestId)
                            // isLast is read once, so the same value drives both the failure
                            // report and the choice between stopping and retrying.
                            if (isLast) {
                                continuation.resume(false)
                            } else {
                                // Retry with the next ad unit and hand its result to the original caller
                                CoroutineScope(Dispatchers.Main).launch {
                                    // The nested loadAd suspends, so it needs its own coroutine.
                                    // Each failed key that is not the last adds one more level of
                                    // nesting.
                                    continuation.resume(loadAd(callbackAdLoadedSuccessfully))
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Only the suspending loadAd works here, and the key-based overload always throws.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${javaClass.simpleName}")
    }

    /**
     * Returns true from a successful load until a dismissal or show failure clears rewardedAd.
     */
    override fun isLoaded(): Boolean = rewardedAd != null

    /**
     * The callback is stored before showing so the full-screen events can reach it. If no ad is
     * loaded, the null check skips show and nothing is reported.
     */
    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        CoroutineScope(Dispatchers.Main).launch {
            rewardedAd?.show(mAppInfo.activity) {
                rewardListener.onUserEarnedReward(it.amount, it.type, network)
            }
        }
    }

    /**
     * This is a hook for subclasses, and the base class does nothing with paid events beyond the
     * reports in configureAd.
     */
    open fun onPaidEvent(adValue: AdValue, key: String) {
    }

    /**
     * Reads adNetwork from the base class on every access.
     */
    val network: String
        get() = adNetwork

    override fun disable() {
        rewardedAdsListener.disableAd()
    }

    /**
     * All three max-related queries return null in this class.
     */
    override fun maxNetworkName(): String? = null
    override fun maxAdUnitId(): String? = null
    override fun maxAdFormat(): String? = null
}

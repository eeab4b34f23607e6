/*
 * Loads and shows a rewarded ad unit whose key is fixed for the object's lifetime, and reports
 * each stage to the rewarded-ads listener and the unit delegate. Subclasses implement startCaching
 * and handleLoadFailure. They set adUnitCpm and optionally currentRowId, then call loadCurrentKey.
 * Its callback records the collector response, then either reports the load or passes the failure
 * to handleLoadFailure. show moves the cached ad into showingAd, and dismissAd clears it. The
 * volatile disabled flag, set by disable, makes new loads, load callbacks and pending retries
 * return early.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base implementation for dynamic rewarded ad units.
 */
internal abstract class TTPDynamicRewardedAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    protected val delegate: TTPDynamicRewardedUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPRewardedAdRequester,
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    /**
     * Both keys are the same value because this unit loads only its own key.
     */
    override val currentAdUnitKey: String get() = key
    override val nextAdUnitKey: String get() = key

    /**
     * Floor sent with the request and repeated in the sendAdRequest, onLoaded and ILRD reports;
     * null means no floor is passed.
     */
    var adUnitCpm: Double? = null
    private var showingAd: RewardedAd? = null

    @Volatile
    var disabled = false

    /**
     * Stays NaN until a load succeeds, and is NaN after a success where adValue is still null.
     */
    var loadedRevenue: Double = Double.NaN
        private set

    /**
     * Set by a subclass before loadCurrentKey and cleared after the first tracked response, so a
     * request row is reported only once.
     */
    protected var currentRowId: Long? = null

    abstract fun startCaching()
    protected abstract fun handleLoadFailure(error: String)

    protected fun loadCurrentKey() {
        if (disabled) return

        // A new id per request links this sendAdRequest event to the later reportAdLoaded for the
        // same load.
        val adRequestId = UUID.randomUUID().toString()
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        rewardedAdsListener.sendAdRequest(key, adRequestId, null, adUnitCpm)

        adRequester.load(
            activity = mAppInfo.activity,
            adUnitKey = key,
            consentData = consentData,
            cpmFloor = adUnitCpm,
            callback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    if (disabled) return
                    // Resetting the attempt count makes the next failure's backoff start again at
                    // 2 seconds.
                    cachingRetryAttempt = 0
                    sendAdLoadedBreadcrumb(ad.responseInfo, "REWARDED_VIDEO")
                    configureAd(ad, key)
                    loadedRevenue = adValue ?: Double.NaN

                    // Revenue is multiplied by 1000 before tracking, so a loadedRevenue of 0.002
                    // is tracked as 2.0; NaN passes through unchanged.
                    currentRowId?.let { rowId ->
                        collector?.trackAdResponse(
                            id = rowId, isSuccess = true,
                            revenue = loadedRevenue * 1000, network = network,
                        )
                        currentRowId = null
                    }

                    Log.d(tag, "onAdLoaded: key=$key revenue=$loadedRevenue network=$network")
                    reportAdLoaded(key = key, networkName = network, adRequestId = adRequestId)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (disabled) return
                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                    updateResponseInfoAndNetworkName(error.responseInfo)

                    currentRowId?.let { rowId ->
                        collector?.trackAdResponse(rowId, false, null, null)
                        currentRowId = null
                    }

                    Log.d(tag, "onAdFailedToLoad: key=$key error=${error.message}")
                    // The delegate is told first, then handleLoadFailure may request a new floor
                    // or schedule a delayed retry.
                    delegate.onUnitFailedToLoad(this@TTPDynamicRewardedAdUnitImpl, error.message, network)
                    handleLoadFailure(error.message)
                }
            },
        )
    }

    /**
     * No listener call here; load failures reach the delegate only from onAdFailedToLoad.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {}

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        this.adRequestId = adRequestId
        rewardedAdsListener.onLoaded(this, loadedRevenue, key, true, null, adUnitCpm)
        adValue?.let { rewardedAdsListener.onAdRevenueReceived(it) }
        delegate.onUnitReady(this, networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key, null, adUnitCpm)
    }

    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        // The ad and network are captured before rewardedAd is cleared, so the reward reports the
        // network of the ad actually shown even if a later load changes network; with no cached ad
        // nothing is shown and no reward fires.
        val ad = rewardedAd
        val net = network
        showingAd = ad
        rewardedAd = null

        // The ad is shown from the main dispatcher whatever thread calls show.
        CoroutineScope(Dispatchers.Main).launch {
            ad?.show(mAppInfo.activity) { rewardItem ->
                rewardListener.onUserEarnedReward(
                    count = rewardItem.amount,
                    type = rewardItem.type,
                    network = net,
                )
            }
        }
    }

    override fun dismissAd() {
        showingAd = null
        showingCallback?.onDismiss()
    }

    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null

    // Exponential backoff: 2^attempt seconds, capped at 2^6.
    protected open fun cacheAdWithDelay(action: () -> Unit) {
        // The attempt count rises before the delay is computed: attempt 1 waits 2 s, attempt 3
        // waits 8 s, and attempt 6 or later waits 64 s.
        cachingRetryAttempt++
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt)).toLong()

        Log.d(tag, "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$key")

        // At most one retry is pending, because any earlier timer is cancelled before the new one
        // is scheduled.
        cancelTimer()
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the timer thread, which ends after it, so a disable() during the
                // delay drops the retry.
                timer.cancel()
                if (!disabled) action()
            }
        }, delaySeconds * 1000)
        cachingTimer = timer
    }

    /**
     * cancel stops the pending task, and purge removes cancelled tasks from the timer's queue.
     */
    private fun cancelTimer() {
        cachingTimer?.let {
            it.cancel(); it.purge(); cachingTimer = null
        }
    }

    override fun disable() {
        // The flag is set first so that the load callbacks and pending timers bail out.
        disabled = true
        rewardedAd = null
        showingAd = null
        cancelTimer()
    }
}

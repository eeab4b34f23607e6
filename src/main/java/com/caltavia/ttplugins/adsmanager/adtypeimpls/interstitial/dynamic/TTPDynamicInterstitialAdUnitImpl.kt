/*
 * Runs one interstitial ad unit in dynamic mode, where a subclass picks a CPM floor, starts a load
 * and decides how to retry. loadCurrentKey sends the request through adRequester and routes the
 * outcome to the listener, the delegate and, when a row id is pending, the history collector. A
 * failed load ends in handleLoadFailure, which may retry through cacheAdWithDelay on a Timer
 * thread. show hands the cached ad to showingAd so it is shown once. The volatile disabled flag
 * stops late callbacks and pending retries after disable.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Abstract single interstitial ad unit in dynamic mode.
 * Handles the single-load lifecycle: cache → show → dismiss.
 *
 * Subclasses implement [startCaching] and [handleLoadFailure] based on whether
 * the floor coordinator is enabled.
 */
internal abstract class TTPDynamicInterstitialAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    protected val delegate: TTPDynamicInterstitialUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    /**
     * Starts one load cycle: subclasses set adUnitCpm and, when tracking, currentRowId, then call
     * loadCurrentKey.
     */
    abstract fun startCaching()

    /**
     * Stays NaN until a load succeeds, and is NaN again if adValue is null after configureAd.
     */
    var loadedRevenue: Double = Double.NaN
        private set
    var adUnitCpm: Double? = null
    /**
     * Volatile because the Timer thread in cacheAdWithDelay reads it as well as the load
     * callbacks.
     */
    @Volatile var disabled = false
    /**
     * Row of the pending request in the collector; it is cleared after one response, so each
     * request is tracked once.
     */
    protected var currentRowId: Long? = null
    private var cachingTimer: Timer? = null
    /**
     * Counts retries since the last successful load and sets the backoff delay.
     */
    private var cachingRetryAttempt: Int = 0
    /**
     * Holds the ad being shown after interstitialAd is cleared, until dismissAd or disable.
     */
    private var showingAd: InterstitialAd? = null

    override fun getNextAdUnitKey(): String? = key
    override fun getCurrentAdUnitKey(): String? = key

    protected fun loadCurrentKey() {
        if (disabled) return
        val adRequestId = UUID.randomUUID().toString()
        // Marks the interstitial as not cached before each request.
        TTPBreadCrumbs.setCustomKey(
            TTPBreadCrumbs.INTER_CACHED,
            "false"
        )
        interstitialAdsListener.sendAdRequest(key, adRequestId, null, adUnitCpm)

        adRequester.load(
            activity = mAppInfo.activity,
            adUnitKey = key,
            consentData = consentData,
            cpmFloor = adUnitCpm,
            callback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Drops a result that arrives after disable, so no listener, delegate or
                    // collector call follows it.
                    if (disabled) return
                    // A success resets the backoff, so the next failure waits 2 seconds again.
                    cachingRetryAttempt = 0
                    sendAdLoadedBreadcrumb(ad.responseInfo, "INTERSTITIAL")
                    configureAd(ad, key)
                    loadedRevenue = adValue ?: Double.NaN
                    currentRowId?.let { rowId ->
                        collector?.trackAdResponse(
                            id = rowId,
                            isSuccess = true,
                            revenue = loadedRevenue * 1000,
                            network = network
                        )
                        currentRowId = null
                    }
                    Log.d(tag, "onAdLoaded: key=$key revenue=$loadedRevenue network=$network")
                    reportAdLoaded(key, network, adRequestId)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (disabled) return
                    TTPBreadCrumbs.setCustomKey(
                        TTPBreadCrumbs.INTER_CACHED,
                        "false"
                    )
                    // Takes the network name from the error's response info, so the delegate below
                    // is given the network that failed.
                    updateResponseInfoAndNetworkName(error.responseInfo)
                    currentRowId?.let { rowId ->
                        collector?.trackAdResponse(
                            id = rowId,
                            isSuccess = false,
                            revenue = null,
                            network = null
                        )
                        currentRowId = null
                    }
                    Log.d(tag, "onAdFailedToLoad: key=$key error=${error.message}")
                    // The delegate hears of the failure before the subclass retries in
                    // handleLoadFailure.
                    delegate.onUnitFailedToLoad(this@TTPDynamicInterstitialAdUnitImpl, error.message, network)
                    handleLoadFailure(error.message)
                }
            }
        )
    }

    protected abstract fun handleLoadFailure(error: String)

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        // Load failures are reported through the delegate in onAdFailedToLoad.
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        // Keeps the request id of the load that produced this ad.
        this.adRequestId = adRequestId
        interstitialAdsListener.onLoaded(
            ad = this,
            revenue = loadedRevenue,
            network = key,
            fromCache = true,
            clientData = null,
            cpm = adUnitCpm
        )
        adValue?.let { revenue ->
            interstitialAdsListener.onAdRevenueReceived(revenue)
        }
        // The delegate is told the unit is ready only after the listener has the loaded and
        // revenue events.
        delegate.onUnitReady(this, networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(
            ad = this,
            ilrdData = ilrdData,
            requestID = key,
            clientData = null,
            cpm = adUnitCpm
        )
    }

    override fun show(showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        // interstitialAd is cleared before the show starts, so a second show call finds no ad and
        // records the show error.
        val adToShow = interstitialAd
        showingAd = adToShow
        interstitialAd = null

        // The show runs on the main dispatcher; a null ad records Monetization_Inter_Show instead.
        CoroutineScope(Dispatchers.Main).launch {
            adToShow?.show(mAppInfo.activity) ?: run {
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Show)
            }
        }
    }

    override fun dismissAd() {
        showingAd = null
        showingCallback?.onDismiss()
    }

    protected open fun cacheAdWithDelay(action: () -> Unit) {
        cachingRetryAttempt++
        // Exponential backoff capped at 2^6 seconds.
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt)).toLong()
        Log.d(tag, "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$key")
        // Only one retry can be pending: a new schedule cancels the earlier timer.
        cancelTimer()
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, which ends after it. It is skipped if the unit was
                // disabled while waiting.
                timer.cancel()
                if (!disabled) action()
            }
        }, delaySeconds * 1000)
        cachingTimer = timer
    }

    private fun cancelTimer() {
        cachingTimer?.let { timer ->
            timer.cancel()
            timer.purge()
            cachingTimer = null
        }
    }

    /**
     * Drops both ads and any pending retry. Loads already in flight, loaded or failed, are ignored
     * by the disabled checks.
     */
    override fun disable() {
        disabled = true
        interstitialAd = null
        showingAd = null
        cancelTimer()
    }
}

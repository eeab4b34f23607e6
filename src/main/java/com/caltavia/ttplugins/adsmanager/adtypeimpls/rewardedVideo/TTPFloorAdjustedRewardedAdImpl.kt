/*
 * Loads rewarded ads from a chain of ad units that a floor-adjusted coordinator hands out one at a
 * time, trying the next unit after each failed load until one loads or the coordinator runs out.
 * Each attempt records a request row in the history collector. That row id is later used to log
 * either the failure or, on a paid event, the revenue. The CPMs of the unit in use are kept in
 * fields and passed with load, ILRD and failure callbacks. A failure is not reported at once: it
 * is held in pendingFailure and reported at the start of the next attempt, once it is known
 * whether more units follow.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TTPFloorAdjustedRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    rewardedAdsListener: TTPRewardedAdsListener
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    override val tag = TAG
    /**
     * Both keys return currentKey, which is empty until loadAd receives its first ad unit.
     */
    override val nextAdUnitKey: String
        get() = currentKey
    override val currentAdUnitKey: String
        get() = currentKey

    private var currentKey = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Row id returned by collector.trackAdRequest for the latest attempt, or -1 before any
     * request; onAdFailedToLoad and onPaidEvent pass it to trackAdResponse.
     */
    var currentRowId: Long = -1

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    /**
     * Suspends until the chain ends: it resumes true when an ad loads and false when the
     * coordinator has no more units. A failed load resumes this continuation with the result of a
     * recursive loadAd call, so one call can walk through many units.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        return suspendCoroutine { continuation ->
            coordinator.next { adUnit ->
                if (pendingFailure != null) {
                    // isLast is adUnit == null, so the held failure is marked last only when no
                    // further unit follows; a null adUnitCpm is sent as 0.0.
                    rewardedAdsListener.onFailedToLoad(
                        this, pendingFailure!!.error, pendingFailure!!.key, adUnit == null,
                        false, pendingFailure!!.calculatedCpm, pendingFailure!!.adUnitCpm ?: 0.0
                    )
                    // Cleared so each held failure is reported exactly once.
                    pendingFailure = null
                }
                if (adUnit == null) {
                    Log.d(TAG, "loadAd: coordinator exhausted, tracking sentinel")
                    collector.trackSentinelData(TTPAdType.REWARDED_ADS)
                    rewardedAdsListener.onAdIsNotReady("floor adjusted exhausted", network)
                    continuation.resume(false)
                    return@next
                }
                val adKey = adUnit.getString("adUnit")
                // optDouble gives NaN for a missing or non-numeric field; it is mapped to null so
                // absent CPMs stay null downstream.
                val calculatedCPM = adUnit.optDouble("calculatedCPM").let { if (it.isNaN()) null else it }
                val adUnitCPM = adUnit.optDouble("adUnitCPM").let { if (it.isNaN()) null else it }
                Log.d(TAG, "loadAd: key=$adKey, calculatedCPM=$calculatedCPM, adUnitCPM=$adUnitCPM")
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                // Set before the load starts, so the key getters and ILRD reports refer to this
                // unit.
                currentKey = adKey
                loadedCalculatedCpm = calculatedCPM
                loadedAdUnitCpm = adUnitCPM
                currentRowId = collector.trackAdRequest(TTPAdType.REWARDED_ADS, calculatedCPM, adUnitCPM, adKey)
                val adRequestId = UUID.randomUUID().toString()
                rewardedAdsListener.sendAdRequest(adKey, adRequestId, calculatedCPM, adUnitCPM)
                this.adRequestId = adRequestId
                CoroutineScope(Dispatchers.Main).launch {
                    RewardedAd.load(mAppInfo.activity, adKey, mRequestHandler.createAdRequestWithExtras(consentData), object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            Log.d(TAG, "onAdLoaded: key=$adKey")
                            configureAd(ad, adKey)
                            callbackAdLoadedSuccessfully()
                            reportAdLoaded(adKey, network, adRequestId)
                            continuation.resume(true)
                        }
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                            Log.d(TAG, "onAdFailedToLoad: key=$adKey, error=${error.message}")
                            updateResponseInfoAndNetworkName(error.responseInfo)
                            collector.trackAdResponse(currentRowId, false, null, null)
                            // Stored rather than reported; the next loadAd call reports it with
                            // the correct isLast flag.
                            pendingFailure = PendingFailure(adKey, error.message, adRequestId, calculatedCPM, adUnitCPM ?: 0.0)
                            // Retry with the next ad unit from the coordinator
                            CoroutineScope(Dispatchers.Main).launch {
                                // The nested attempt's result becomes this attempt's result, so
                                // the original caller sees only the final outcome.
                                continuation.resume(loadAd(callbackAdLoadedSuccessfully))
                            }
                        }
                    })
                }
            }
        }
    }

    override fun onPaidEvent(adValue: AdValue, key: String) {
        val normalizedRevenueValue = getNormalizedRevenueValueFromMicros(adValue.valueMicros)
        // The normalized revenue is multiplied by 1000 and logged as a successful response on the
        // current row, together with the network.
        collector.trackAdResponse(currentRowId, true, normalizedRevenueValue * 1000.0, network)
        showingCallback?.onShow(network)
    }

    /**
     * Left empty because failures are reported through pendingFailure in loadAd.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {}
    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        // adValue may be null here; onAdRevenueReceived fires only when it is set.
        rewardedAdsListener.onLoaded(this, adValue, key, false, loadedCalculatedCpm, loadedAdUnitCpm)
        adValue?.let { rewardedAdsListener.onAdRevenueReceived(it) }
        rewardedAdsListener.onAdIsReady(networkName)
    }
    override fun onWillPresent() {}

    private data class PendingFailure(
        val key: String, val error: String, val adRequestId: String,
        val calculatedCpm: Double?, val adUnitCpm: Double?
    )
    /**
     * Holds at most one failed attempt between consecutive coordinator units.
     */
    private var pendingFailure: PendingFailure? = null

    companion object { private const val TAG = "TTPFloorAdjustedRewardedAdImpl" }
}

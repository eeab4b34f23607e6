/*
 * Loads interstitial ads one ad unit at a time, taking each candidate from a coordinator that
 * supplies JSON entries with an ad unit key and optional CPM values. loadAd asks the coordinator
 * for the next entry, records the request with the history collector, and loads it through the
 * Google Mobile Ads SDK. On failure it stores the failure and calls itself again, so one call
 * resumes only when an ad loads or the coordinator runs out. Failures are reported one step late,
 * because whether a failure was the last one is known only when the next entry, or null, arrives.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class TTPFloorAdjustedInterstitialAdImpl constructor(
    serviceMap: TTPServiceManager.ServiceMap,
    internal val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    interstitialAdsListener: TTPInterstitialAdListener
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    companion object {
        private const val TAG = "TTPFloorAdjustedInterstitialAdImpl"
    }

    override val tag: String
        get() = TAG

    /**
     * Starts empty; both key getters return the key of the entry most recently taken from the
     * coordinator, so the "next" key is the same as the current one.
     */
    private var currentKey = ""
    /**
     * Null when the coordinator entry lacks the value; passed along with load and ILRD reports.
     */
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Stays -1 until the first request; both the failure path and onPaidEvent update the collector
     * row with this id.
     */
    internal var currentRowId: Long = -1L
    /**
     * Holds a failed load until the next coordinator callback shows whether it was the last entry.
     */
    internal var pendingFailure: PendingFailure? = null

    override fun getNextAdUnitKey(): String = currentKey
    override fun getCurrentAdUnitKey(): String = currentKey

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        setAdRequestId(adRequestId)
        interstitialAdsListener.onLoaded(this, adValue, key, false, loadedCalculatedCpm, loadedAdUnitCpm)
        // Revenue is reported only if adValue is already set.
        adValue?.let { interstitialAdsListener.onAdRevenueReceived(it) }
        interstitialAdsListener.onAdIsReady(networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean =
        suspendCoroutine { continuation ->
            coordinator.next { json ->

                // Fire pending failure from the previous attempt.
                // The last-item flag is true when the coordinator has no more entries (json == null).
                pendingFailure?.let { pending ->
                    interstitialAdsListener.onFailedToLoad(
                        this, pending.error, pending.key,
                        json == null, pending.calculatedCpm, pending.adUnitCpm ?: 0.0
                    )
                    // Cleared so each stored failure is reported exactly once.
                    pendingFailure = null
                }

                // A null entry means the coordinator is exhausted; any pending failure has already
                // been reported above with the last flag set to true.
                if (json == null) {
                    Log.d(tag, "loadAd: coordinator exhausted, tracking sentinel")
                    collector.trackSentinelData(TTPAdType.INTERSTITIALS)
                    interstitialAdsListener.onAdIsNotReady("floor adjusted exhausted", network)
                    continuation.resume(false)
                    return@next
                }

                val adUnitKey = json.getString("adUnit")
                // optDouble returns NaN for a missing or non-numeric field, and takeUnless turns
                // that into null, so {"adUnit":"x"} gives calculatedCpm = null.
                val calculatedCpm = json.optDouble("calculatedCPM").takeUnless { it.isNaN() }
                val adUnitCpm = json.optDouble("adUnitCPM").takeUnless { it.isNaN() }
                Log.d(tag, "loadAd: key=$adUnitKey, calculatedCPM=$calculatedCpm, adUnitCPM=$adUnitCpm")
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                currentKey = adUnitKey
                loadedCalculatedCpm = calculatedCpm
                loadedAdUnitCpm = adUnitCpm

                // The returned row id links this request to its later response record.
                currentRowId = collector.trackAdRequest(TTPAdType.INTERSTITIALS, calculatedCpm, adUnitCpm, adUnitKey)
                val adRequestId = UUID.randomUUID().toString()
                interstitialAdsListener.sendAdRequest(adUnitKey, adRequestId, calculatedCpm, adUnitCpm)

                // The load runs on the main dispatcher, where the Mobile Ads SDK expects load
                // calls to be made.
                CoroutineScope(Dispatchers.Main).launch {
                    InterstitialAd.load(
                        mAppInfo.activity,
                        adUnitKey,
                        mRequestHandler.createAdRequestWithExtras(consentData),
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(ad: InterstitialAd) {
                                Log.d(tag, "onAdLoaded: key=$adUnitKey")
                                configureAd(ad, adUnitKey)
                                callbackAdLoadedSuccessfully()
                                reportAdLoaded(adUnitKey, network, adRequestId)
                                // Resuming with true ends the whole chain, because each earlier
                                // failed attempt resumes with the result of its recursive call.
                                continuation.resume(true)
                            }

                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                                Log.d(tag, "onAdFailedToLoad: key=$adUnitKey, error=${adError.message}")
                                updateResponseInfoAndNetworkName(adError.responseInfo)
                                // Marks the request row as failed, with no revenue and no network.
                                collector.trackAdResponse(currentRowId, false, null, null)
                                // Store failure — we don't know yet if this is the last item,
                                // the coordinator's next callback will tell us at the next loadAd() call.
                                pendingFailure = PendingFailure(adUnitKey, adError.message, adRequestId, calculatedCpm, adUnitCpm ?: 0.0)
                                CoroutineScope(Dispatchers.Main).launch {
                                    // The recursive call fetches the next entry, reports this
                                    // pending failure, and hands its final result to this
                                    // continuation; each failure adds one more nested call until a
                                    // load succeeds or the coordinator is exhausted.
                                    continuation.resume(loadAd(callbackAdLoadedSuccessfully))
                                }
                            }
                        })
                }
            }
        }

    override fun onPaidEvent(adValue: AdValue, key: String) {
        // Records a successful response for the current row, with the normalized revenue
        // multiplied by 1000.
        collector.trackAdResponse(currentRowId, true, getNormalizedRevenueValueFromMicros(adValue.valueMicros) * 1000.0, network)
        showingCallback?.onShow(network)
    }

    override fun onWillPresent() {}

    /**
     * Empty because failures are reported from loadAd through pendingFailure instead.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {}

    internal data class PendingFailure(
        val key: String,
        val error: String,
        val adRequestId: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?
    )
}

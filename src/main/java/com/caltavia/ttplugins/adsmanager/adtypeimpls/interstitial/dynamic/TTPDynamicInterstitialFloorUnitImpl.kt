/*
 * Gets a CPM floor from the coordinator for this unit before each load, and records each request
 * and response in the history collector. A floor leads to an immediate load at that floor. A null
 * floor is tracked as sentinel data and sets jsReturnedNil, and a zero-floor load follows after
 * the backoff delay. After a failure, handleLoadFailure reads that flag to choose between another
 * delayed zero-floor load and a new floor request.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/** Dynamic-mode unit that drives a single interstitial unit via the floor coordinator. */
internal class TTPDynamicInterstitialFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPDynamicInterstitialAdUnitImpl(
    serviceMap, key, interstitialAdsListener, delegate, collector, adRequester
) {
    /**
     * Records which path the last startCaching took, so handleLoadFailure retries the same way.
     */
    private var jsReturnedNil = false

    override val tag: String
        get() = TAG

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: requesting floor for key=$key")
        coordinator.getFloorForAdUnit(key) { floor ->
            if (disabled) return@getFloorForAdUnit
            if (floor == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                jsReturnedNil = true
                collector?.trackSentinelData(
                    adType = TTPAdType.INTERSTITIALS,
                    adUnit = key
                )
                // No floor: the load waits for the backoff, 2 s on the first attempt, and runs
                // with a floor of 0.
                cacheAdWithDelay { loadWithZeroFloor() }
            } else {
                Log.d(TAG, "startCaching: floor=$floor key=$key")
                jsReturnedNil = false
                adUnitCpm = floor
                currentRowId =
                    collector?.trackAdRequest(
                        adType = TTPAdType.INTERSTITIALS,
                        adProvider = null,
                        cpm = floor,
                        adUnit = key
                    )
                // A request row is already open in the collector, so its response can be tracked.
                loadCurrentKey()
            }
        }
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        // A floor of 0.0 is passed as a number, which differs from the null used by the no-floor
        // unit.
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(
            adType = TTPAdType.INTERSTITIALS,
            adProvider = null,
            cpm = 0.0,
            adUnit = key
        )
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        if (jsReturnedNil) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            // A failure after a real floor asks the coordinator again at once, with no backoff
            // delay.
            startCaching()
        }
    }

    companion object {
        private const val TAG = "TTPDynInterFloorUnit"
    }
}

/*
 * Asks the coordinator for a floor and loads the unit at that floor, recording each request in the
 * collector. When the coordinator returns null, a sentinel is tracked and the load uses a zero
 * floor after a backoff delay. jsReturnedNil remembers which path was taken, so handleLoadFailure
 * retries the same way.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Rewarded ad unit implementation with floor price support.
 */
internal open class TTPDynamicRewardedFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPDynamicRewardedAdUnitImpl(
    serviceMap = serviceMap,
    key = key,
    rewardedAdsListener = rewardedAdsListener,
    delegate = delegate,
    collector = collector,
    adRequester = adRequester,
) {
    companion object {
        private const val TAG = "TTPDynRvFloorUnit"
    }

    override val tag: String get() = TAG

    /**
     * True while the latest coordinator answer for this key was null; it picks the retry path in
     * handleLoadFailure.
     */
    private var jsReturnedNil = false

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: requesting floor for key=$key")

        // The answer may arrive after disable, so the flag is checked again inside the callback.
        coordinator.getFloorForAdUnit(key) { floor ->
            if (disabled) return@getFloorForAdUnit

            if (floor == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                jsReturnedNil = true
                collector?.trackSentinelData(adType = TTPAdType.REWARDED_ADS, adUnit = key)
                cacheAdWithDelay { loadWithZeroFloor() }
            } else {
                Log.d(TAG, "startCaching: floor=$floor key=$key")
                jsReturnedNil = false
                adUnitCpm = floor
                // The returned row id lets the load callback record success or failure against
                // this exact request.
                currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, floor, key)
                loadCurrentKey()
            }
        }
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        // An explicit 0.0 replaces any floor left over from an earlier coordinator answer.
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, 0.0, key)
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        if (jsReturnedNil) {
            // The zero-floor path keeps backing off, whereas the floor path asks the coordinator
            // again at once with no delay and no increase in the attempt count.
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            startCaching()
        }
    }
}

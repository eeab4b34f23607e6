/*
 * Loads the unit with no floor and no collector, and on each failure retries the same load after
 * the base class's backoff delay.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Rewarded ad unit implementation without floor price.
 */
internal open class TTPDynamicRewardedNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPDynamicRewardedAdUnitImpl(
    serviceMap = serviceMap,
    key = key,
    rewardedAdsListener = rewardedAdsListener,
    delegate = delegate,
    collector = null,
    adRequester = adRequester,
) {
    companion object {
        private const val TAG = "TTPDynRvNoFloorUnit"
    }

    override val tag: String get() = TAG

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: key=$key")
        // Cleared on each start so that no floor is sent with this unit's requests.
        adUnitCpm = null
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        // Failures wait 2, 4, 8 seconds and so on, up to 64, and a successful load resets the
        // sequence.
        cacheAdWithDelay { startCaching() }
    }
}

/*
 * Loads this unit with no CPM floor and no history tracking, since the collector passed up is
 * null. Every failure retries startCaching after the shared backoff delay.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/** Dynamic-mode unit without floor coordination. */
internal class TTPDynamicInterstitialNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPDynamicInterstitialAdUnitImpl(
    serviceMap, key, interstitialAdsListener, delegate, null, adRequester
) {
    override val tag: String
        get() = TAG

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: key=$key")
        // A null floor is passed to adRequester and to the listener's request and loaded events.
        adUnitCpm = null
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        // The backoff grows with each failure until a load succeeds: 2 s, 4 s, 8 s and on, up to
        // 64 s.
        cacheAdWithDelay { startCaching() }
    }

    companion object {
        private const val TAG = "TTPDynInterNoFloorUnit"
    }
}

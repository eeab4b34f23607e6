package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

/**
 * Told when a dynamic interstitial unit has an ad ready or failed to load one.
 */
internal interface TTPDynamicInterstitialUnitDelegate {
    fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String)
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnitImpl, error: String, network: String)
}

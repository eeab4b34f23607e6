/*
 * Receives every rewarded-ad callback through one listener, from request to load, show, reward
 * revenue and disable. Every parameter of sendAdRequest defaults to null, so callers outside the
 * preloading, floor-adjusted and dynamic modes can call it bare.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Load, show and revenue events of rewarded ads. Callers pass the trailing arguments only in the
 * preloading, floor-adjusted and dynamic modes.
 */
interface TTPRewardedAdsListener {
    fun sendAdRequest(key: String? = null, adRequestId: String? = null, clientData: Double? = null, cpm: Double? = null)
    fun onLoaded(
        ad: TTPAd, revenue: Double?, location: String, fromCache: Boolean = false,
        clientData: Double? = null, cpm: Double? = null
    )
    /**
     * location is nullable here, unlike in onLoaded, and fromCache comes before the floor
     * arguments.
     */
    fun onFailedToLoad(
        ad: TTPAd, error: String, location: String?, isFailedToLoadAll: Boolean = false, fromCache: Boolean = false,
        clientData: Double? = null, cpm: Double? = null
    )
    fun onAdIsReady(network: String)
    fun onAdIsNotReady(error: String, network: String)
    /**
     * In the floor-unit tests this fires right after onLoaded, before any show, while
     * onAdRevenuePaid follows onILRDDataReceived at show time.
     */
    fun onAdRevenueReceived(revenue: Double)
    fun onShown(ad: TTPAd)
    fun onClick(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onShowFailed(ad: TTPAd, error: String, key: String? = null)
    fun onILRDDataReceived(
        ad: TTPAd, ilrdData: TTPILRDData, requestID: String? = null, clientData: Double? = null, cpm: Double? = null
    )
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    fun disableAd()
}

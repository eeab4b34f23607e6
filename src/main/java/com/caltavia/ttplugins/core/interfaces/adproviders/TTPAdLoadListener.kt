package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Load events of an interstitial. Callers pass clientData and cpm only in the floor-adjusted and
 * dynamic modes.
 */
interface TTPAdLoadListener {
    fun sendAdRequest(key: String, adRequestId: String, clientData: Double?, cpm: Double?)
    fun onLoaded(
        ad: TTPAd, revenue: Double? = null, network: String? = null, fromCache: Boolean = false,
        clientData: Double? = null, cpm: Double? = null
    )
    fun onFailedToLoad(
        ad: TTPAd, error: String, key: String? = null, isFailedToLoadAll: Boolean = false,
        clientData: Double? = null, cpm: Double? = null
    )
    fun onAdIsReady(network: String)
    fun onAdIsNotReady(error: String, network: String)
    fun disableAd()
}

/*
 * Receives an interstitial's show-side callbacks. onILRDDataReceived carries paid-event data, and
 * its request id, clientData and cpm default to null.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Show and paid events of an interstitial.
 */
interface TTPAdShowListener {
    fun onShown(ad: TTPAd)
    fun onClick(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onShowFailed(ad: TTPAd, error: String, key: String)
    fun onILRDDataReceived(
        ad: TTPAd, ilrdData: TTPILRDData, requestID: String? = null, clientData: Double? = null, cpm: Double? = null
    )
}

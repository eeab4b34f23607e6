package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/**
 * Told when an interstitial shows, with its network, and when it is dismissed.
 */
interface ShowingCallback {
    fun onShow(network: String)
    fun onDismiss()
}

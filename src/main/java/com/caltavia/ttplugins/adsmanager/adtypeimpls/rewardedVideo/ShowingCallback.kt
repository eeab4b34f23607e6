package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

/**
 * Told when a rewarded ad shows, with its network, and when it is dismissed.
 */
interface ShowingCallback {
    fun onShow(network: String)
    fun onDismiss()
}

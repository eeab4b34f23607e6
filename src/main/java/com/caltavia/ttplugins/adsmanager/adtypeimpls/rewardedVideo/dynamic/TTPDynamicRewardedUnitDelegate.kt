package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

/**
 * Told when a dynamic rewarded unit has an ad ready or failed to load one.
 */
internal interface TTPDynamicRewardedUnitDelegate {
    fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String)
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String)
}

package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

/**
 * A rewarded ad that keeps a buffer of preloaded ads and shows from it.
 */
interface TTPAdmobRvPreload {
    fun startPreloading(preloadNumOfAds: Int)
    fun show(rewardListener: TTPEarnedRewardListener)
    fun disable()
}

package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

/**
 * A rewarded ad that is loaded on request and then shown.
 */
interface TTPAdmobRvLoad {
    /** Ends with true once an ad loaded. */
    suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean
    fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback)
    fun disable()
}

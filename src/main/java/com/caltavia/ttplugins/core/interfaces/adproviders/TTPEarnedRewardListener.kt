package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Told of the reward a rewarded ad granted, with the network that served it.
 */
interface TTPEarnedRewardListener {
    fun onUserEarnedReward(count: Int, type: String, network: String)
}

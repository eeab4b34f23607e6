/*
 * Adapts the interstitial provider's flow to rewarded interstitials. At construction it switches
 * the ad type and rebuilds the impression handler. It supplies its ad through createAd, and when
 * the ad is shown it forwards each earned reward to the listener set through setListener.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider

class AdmobRewardedInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    adProvider: TTPAdProviderInternal
): AdmobInterstitialsProvider(serviceMap, adProvider), TTPRewardedInterstitialsProvider {
    /**
     * Null means rewards earned during show are dropped. The show lambda reads this field when a
     * reward arrives, so a listener set after show is still used.
     */
    private var mRewardedInterstitialAdsListener: TTPRewardedInterstitialsListener? = null

    init {
        // This runs after the superclass constructor, so it overrides the type the superclass set.
        // mAdType must be assigned before the handler is rebuilt because the handler is
        // constructed with it.
        mAdType = TTPAdType.REWARDED_INTERSTITIAL
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    }

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }

    override fun createAd(): TTPInterstitialAd {
        // The manager's result is cast, which throws if it is not a TTPInterstitialAd.
        return mAdsManager.getRewardedInterstitialAd() as TTPInterstitialAd
    }

    override fun setListener(rewardedInterstitialsListener: TTPRewardedInterstitialsListener?) {
        mRewardedInterstitialAdsListener = rewardedInterstitialsListener
    }

    override fun show(location: String) {
        // The location is stored before showing so impression data reported afterwards carries it.
        // The cast below throws unless the held ad is a TTPRewardedInterstitialAd.
        mImpressionHandler.location = location
        (mInterstitialAd as TTPRewardedInterstitialAd).show(mActivity) { amount, rewardType, rewardData ->
            mRewardedInterstitialAdsListener?.onUserEarnedReward(amount, rewardType, rewardData)
        }
    }
}

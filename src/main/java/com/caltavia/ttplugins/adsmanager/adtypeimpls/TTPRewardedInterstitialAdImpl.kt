/*
 * Extends the interstitial wrapper to load a rewarded interstitial instead, and reports the earned
 * reward through a listener passed to each show. It keeps its ad in its own field but reuses the
 * inherited content callback, paid listener and mInterstitialAdListener. As a result, load, show,
 * click and close events reach the same listener as for a plain interstitial. Overriding resetAd
 * lets the inherited dismiss and show-failure handlers clear this subclass's field.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialAd

class TTPRewardedInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPInterstitialAdImpl(serviceMap), TTPRewardedInterstitialAd {

    var mRewardedInterstitialAd: RewardedInterstitialAd? = null

    /**
     * Unlike the parent, this does not store key in mAdUnitId; the inherited paid listener skips
     * the postback for this class anyway.
     */
    override fun loadAd(key: String) {
        mAppInfo.getActivity().runOnUiThread {
            RewardedInterstitialAd.load(
                mAppInfo.getActivity(),
                key,
                mRequestHandler.createAdRequestWithExtras(consentData),
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        updateResponseInfoAndNetworkName(error.responseInfo)
                        mInterstitialAdListener?.onFailedToLoad(this@TTPRewardedInterstitialAdImpl, error.message)
                    }

                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        mRewardedInterstitialAd = ad
                        ad.onPaidEventListener = onPaidEventListener
                        ad.fullScreenContentCallback = fullScreenContentCallback
                        updateResponseInfoAndNetworkName(ad.responseInfo)
                        mInterstitialAdListener?.onLoaded(this@TTPRewardedInterstitialAdImpl)
                    }
                }
            )
        }
    }

    /**
     * Checks only the rewarded ad field; the parent's mInterstitialAd stays null in this class.
     */
    override fun isLoaded(): Boolean {
        return mRewardedInterstitialAd != null
    }

    override fun show(activity: Activity?, listener: TTPEarnedRewardListener) {
        mAppInfo.getActivity().runOnUiThread {
            mRewardedInterstitialAd?.run {
                // The reward amount and type come from the ad, and mAdNetwork is passed as the
                // third argument.
                show(mAppInfo.getActivity()) { reward->
                    listener.onUserEarnedReward(reward.amount, reward.type, mAdNetwork)
                }
            }
        }
    }

    override fun resetAd() {
        mRewardedInterstitialAd = null
    }

    /**
     * Stores nothing; events go to mInterstitialAdListener, which is set through the inherited
     * setAdListener overload.
     */
    override fun setAdListener(listener: TTPRewardedAdsListener?) {

    }

    override val tag: String get() {
        return "TTPRewardedInterstitialAdImpl"
    }
}

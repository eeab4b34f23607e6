/*
 * Rewarded interstitial ad that extends the interstitial contract with a show call taking an
 * earned-reward listener, and a rewarded-ads listener setter.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPRewardedInterstitialAd extends TTPInterstitialAd {
    void show(final Activity activity, final TTPEarnedRewardListener earnedRewardListener);
    void setAdListener(TTPRewardedAdsListener adListener);
}

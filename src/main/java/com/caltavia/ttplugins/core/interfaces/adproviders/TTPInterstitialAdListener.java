/*
 * Interstitial ad listener that adds to the show and load callbacks a show-failure message and two
 * revenue callbacks.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPInterstitialAdListener extends TTPAdShowListener, TTPAdLoadListener {
    void onShowFailed(String error);
    void onAdRevenuePaid(TTPAd ttpAd, TTPILRDData data);
    void onAdRevenueReceived(double revenue);
}

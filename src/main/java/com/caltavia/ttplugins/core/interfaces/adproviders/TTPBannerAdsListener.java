package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Load and revenue events of the banner that is currently shown. The key of a request may be null.
 */
public interface TTPBannerAdsListener {
    void sendAdRequestEvent(String key, String adRequestId);
    void onAdLoaded(TTPAd ad, Double revenue);
    void onAdFailedToLoad(TTPAd ad, String error);
    void onILRDData(TTPAd ad, TTPILRDData data);
}

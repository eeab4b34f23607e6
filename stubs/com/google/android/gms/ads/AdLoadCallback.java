// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the AdMob ad classes,
// through the
// InterstitialAd, RewardedAd and RewardedInterstitialAd load callbacks, which extend this).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}

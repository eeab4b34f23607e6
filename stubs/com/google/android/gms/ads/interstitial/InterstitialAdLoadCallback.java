// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the AdMob ad classes).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}

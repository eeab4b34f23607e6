// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the AdMob ad classes).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}

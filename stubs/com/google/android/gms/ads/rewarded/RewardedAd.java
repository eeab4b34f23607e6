// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the rewarded AdMob ad
// classes). Loads and shows as FullScreenAd says.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    RewardedAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answerLoad(adUnitId, RewardedAd::new, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) { present(listener); }
}

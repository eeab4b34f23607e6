// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the rewarded AdMob ad
// classes).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

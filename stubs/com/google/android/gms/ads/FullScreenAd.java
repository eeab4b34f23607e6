// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the full-screen AdMob ad
// classes).
// Not an SDK type: the shared body of InterstitialAd, RewardedAd and RewardedInterstitialAd.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.function.Function;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback();
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) { this.adUnitId = adUnitId; responseInfo = ResponseInfo.forAdUnit(adUnitId); }

    /** Answers a load later on the main looper: a new ad, or the error of a unit marked no-fill. */
    protected static <T> void answerLoad(String adUnitId, Function<String, T> newAd, AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = LoadAdError.forAdUnit(adUnitId);
            if (error != null) callback.onAdFailedToLoad(error); else callback.onAdLoaded(newAd.apply(adUnitId));
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }
    @Nullable public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    /**
     * Shows at once: shown, impression, paid event, the reward if a listener is given
     * (RewardItem.BY_AD_UNIT, else 0 of type ""), dismissed. A second show fails to show.
     */
    protected final void present(OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "The ad has already been shown."));
            return;
        }
        shown = true;
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.forAdUnit(adUnitId));
        if (rewardListener != null) rewardListener.onUserEarnedReward(RewardItem.BY_AD_UNIT.getOrDefault(adUnitId, new RewardItem(0, "")));
        callback.onAdDismissedFullScreenContent();
    }
}

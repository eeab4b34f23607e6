// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPBannerAdImpl).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public class AdView extends ViewGroup {
    private AdSize adSize;
    private OnPaidEventListener onPaidEventListener;
    private AdListener adListener = new AdListener() {};
    private String adUnitId;
    private ResponseInfo responseInfo;
    private boolean destroyed, paused;

    public AdView(Context context) { super(context); }
    public AdSize getAdSize() { return adSize; }
    /**
     * Any later call simply replaces the size here, whereas the SDK's AdView throws
     * IllegalStateException once a size is set.
     */
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    @Nullable public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public String getAdUnitId() { return adUnitId; }
    /**
     * The SDK's AdView likewise throws when the unit id is set a second time.
     */
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    @Nullable public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Answers later on the main looper; a filled banner counts as seen at once (impression, paid event). */
    public void loadAd(AdRequest request) {
        // Needs no size or unit id here; the SDK throws from loadAd if either is unset.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            LoadAdError error = LoadAdError.forAdUnit(adUnitId);
            if (error != null) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            responseInfo = ResponseInfo.forAdUnit(adUnitId);
            adListener.onAdLoaded();
            adListener.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.forAdUnit(adUnitId));
        });
    }

    public void resume() { paused = false; }
    public void pause() { paused = true; }
    /** Not SDK: whether pause() came after the last resume(). */
    public boolean isPaused() { return paused; }
    public void destroy() { destroyed = true; }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}
}

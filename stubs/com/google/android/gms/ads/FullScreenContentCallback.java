// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the full-screen AdMob ad
// classes).
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdClicked() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdImpression() {}
    public void onAdShowedFullScreenContent() {}
}

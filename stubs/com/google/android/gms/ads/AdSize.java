// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPBannerAdImpl).
// The adaptive banner is the asked width and 50 dp high; pixels are dp times the display density.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp, heightDp;

    private AdSize(int widthDp, int heightDp) { this.widthDp = widthDp; this.heightDp = heightDp; }
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) { return new AdSize(widthDp, 50); }
    public int getWidthInPixels(Context context) { return Math.round(widthDp * context.getResources().getDisplayMetrics().density); }
    public int getHeightInPixels(Context context) { return Math.round(heightDp * context.getResources().getDisplayMetrics().density); }
}

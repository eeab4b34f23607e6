// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the preloading rewarded
// AdMob ad class). Works as AdPreloader says.
package com.google.android.gms.ads.rewarded;

import androidx.annotation.Nullable;
import com.google.android.gms.ads.preload.AdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public final class RewardedAdPreloader {
    private static final AdPreloader<RewardedAd> PRELOADER = new AdPreloader<>(RewardedAd::new);

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        PRELOADER.start(preloadId, configuration, callback);
    }

    @Nullable public static RewardedAd pollAd(String preloadId) { return PRELOADER.pollAd(preloadId); }
    public static boolean isAdAvailable(String preloadId) { return PRELOADER.isAdAvailable(preloadId); }
    public static void destroyAll() { PRELOADER.destroyAll(); }
}

// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the preloading AdMob ad
// classes).
// Not an SDK type: the shared body of InterstitialAdPreloader and RewardedAdPreloader.
package com.google.android.gms.ads.preload;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Keeps bufferSize ads per preload id, filled later on the main looper; start again starts afresh. */
public final class AdPreloader<T extends FullScreenAd> {
    private final Function<String, T> newAd;
    private final Map<String, Buffer> buffers = new HashMap<>();

    public AdPreloader(Function<String, T> newAd) { this.newAd = newAd; }

    public void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Buffer buffer = new Buffer(configuration, callback);
        buffers.put(preloadId, buffer);
        fill(preloadId, buffer);
    }

    /** Takes the oldest ad, reports exhaustion when that was the last one, and fills again. */
    @Nullable public T pollAd(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        if (buffer == null) return null;
        T ad = buffer.ads.poll();
        if (ad != null && buffer.ads.isEmpty()) buffer.callback.onAdsExhausted(preloadId);
        fill(preloadId, buffer);
        return ad;
    }

    public boolean isAdAvailable(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        return buffer != null && !buffer.ads.isEmpty();
    }

    /** Stops every preload id: buffers are dropped and pending fills call nothing back. */
    public void destroyAll() { buffers.clear(); }

    /** Tops a buffer up, or reports a no-fill, unless it was stopped or started afresh meanwhile. */
    private void fill(String preloadId, Buffer buffer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int size = buffer.configuration.getBufferSize();
            if (buffers.get(preloadId) != buffer || buffer.ads.size() >= size) return;
            String adUnitId = buffer.configuration.getAdUnitId();
            LoadAdError error = LoadAdError.forAdUnit(adUnitId);
            if (error != null) {
                buffer.callback.onAdFailedToPreload(preloadId, error);
                return;
            }
            while (buffer.ads.size() < size) {
                T ad = newAd.apply(adUnitId);
                buffer.ads.add(ad);
                buffer.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
            }
        });
    }

    private final class Buffer {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<T> ads = new ArrayDeque<>();

        Buffer(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }
}

// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobRequestHandler).
package com.google.android.gms.ads;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import java.util.HashMap;
import java.util.Map;

/**
 * Final here and built only through Builder, unlike the Google Mobile Ads SDK, where
 * AdManagerAdRequest extends AdRequest.
 */
public final class AdRequest {
    private final Map<Class<? extends MediationExtrasReceiver>, Bundle> extras;

    private AdRequest(Map<Class<? extends MediationExtrasReceiver>, Bundle> extras) { this.extras = extras; }
    @Nullable public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapter) { return extras.get(adapter); }

    public static final class Builder {
        private final Map<Class<? extends MediationExtrasReceiver>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public AdRequest build() { return new AdRequest(extras); }
    }
}

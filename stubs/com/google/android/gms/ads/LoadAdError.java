// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the AdMob ad classes).
package com.google.android.gms.ads;

import androidx.annotation.Nullable;
import java.util.HashSet;
import java.util.Set;

public class LoadAdError extends AdError {
    /** Ad unit ids a caller marked no-fill: their loads and preloads fail with code 3, "No fill.". */
    public static final Set<String> NO_FILL_AD_UNITS = new HashSet<>();
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) { super(code, message); this.responseInfo = responseInfo; }
    @Nullable public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Not SDK: a no-fill unit's error, with its ResponseInfo.BY_AD_UNIT entry if any; null if it fills. */
    @Nullable public static LoadAdError forAdUnit(String adUnitId) {
        return NO_FILL_AD_UNITS.contains(adUnitId) ? new LoadAdError(3, "No fill.", ResponseInfo.BY_AD_UNIT.get(adUnitId)) : null;
    }
}

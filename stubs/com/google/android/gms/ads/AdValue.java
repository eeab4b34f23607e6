// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobBaseAd, the paid-
// event listeners).
package com.google.android.gms.ads;

import java.util.HashMap;
import java.util.Map;

public final class AdValue {
    /** What an ad of an ad unit pays; a unit not listed pays 0 micros of currency "", precision 0. */
    public static final Map<String, AdValue> BY_AD_UNIT = new HashMap<>();
    private final int precisionType;
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(int precisionType, long valueMicros, String currencyCode) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    static AdValue forAdUnit(String adUnitId) { return BY_AD_UNIT.getOrDefault(adUnitId, new AdValue(0, 0, "")); }
    public int getPrecisionType() { return precisionType; }
    public long getValueMicros() { return valueMicros; }
    public String getCurrencyCode() { return currencyCode; }
}

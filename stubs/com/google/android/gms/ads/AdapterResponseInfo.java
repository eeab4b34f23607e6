// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobBaseAd).
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceInstanceId, adapterClassName, adSourceName;
    private final long latencyMillis;

    /**
     * Public here so callers can build one directly; in the Google Mobile Ads SDK it comes from a
     * loaded ad's ResponseInfo.
     */
    public AdapterResponseInfo(String adSourceInstanceId, String adapterClassName, long latencyMillis, String adSourceName) {
        this.adSourceInstanceId = adSourceInstanceId;
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
        this.adSourceName = adSourceName;
    }

    public String getAdSourceInstanceId() { return adSourceInstanceId; }
    public String getAdapterClassName() { return adapterClassName; }
    public long getLatencyMillis() { return latencyMillis; }
    public String getAdSourceName() { return adSourceName; }
}

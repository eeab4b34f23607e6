// Stand-in for the Mintegral SDK, written from this project's callers (TTPAdmobBaseAd).
package com.mbridge.msdk.out.reveue;

public final class MBridgeRevenueParamsEntityForAdmob {
    private final String attributionPlatform, attributionPlatformId;
    private int precisionType;
    private long valueMicros;
    private String currencyCode, responseInfo;

    public MBridgeRevenueParamsEntityForAdmob(String attributionPlatform, String attributionPlatformId) {
        this.attributionPlatform = attributionPlatform;
        this.attributionPlatformId = attributionPlatformId;
    }

    public void setAdmobRevenueInfo(int precisionType, long valueMicros, String currencyCode) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public void setAdmobResponseInfo(String responseInfo) { this.responseInfo = responseInfo; }
    public String getAttributionPlatform() { return attributionPlatform; }
    public String getAttributionPlatformId() { return attributionPlatformId; }
    public int getPrecisionType() { return precisionType; }
    public long getValueMicros() { return valueMicros; }
    public String getCurrencyCode() { return currencyCode; }
    public String getResponseInfo() { return responseInfo; }
}

// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobBaseAd, the AdMob ad
// classes).
package com.google.android.gms.ads;

import android.os.Bundle;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResponseInfo {
    /** What a filled ad of an ad unit carries; a unit not listed gets empty values. */
    public static final Map<String, ResponseInfo> BY_AD_UNIT = new HashMap<>();
    private final String responseId, mediationAdapterClassName;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final List<AdapterResponseInfo> adapterResponses;
    private final Bundle responseExtras;

    public ResponseInfo(String responseId, String mediationAdapterClassName, AdapterResponseInfo loadedAdapterResponseInfo,
            List<AdapterResponseInfo> adapterResponses, Bundle responseExtras) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.adapterResponses = adapterResponses;
        this.responseExtras = responseExtras;
    }

    static ResponseInfo forAdUnit(String adUnitId) {
        ResponseInfo set = BY_AD_UNIT.get(adUnitId);
        // An unlisted unit gets empty strings here, where the SDK may give null ids.
        return set != null ? set : new ResponseInfo("", "", null, new ArrayList<>(), new Bundle());
    }

    public String getResponseId() { return responseId; }
    public String getMediationAdapterClassName() { return mediationAdapterClassName; }
    @Nullable public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loadedAdapterResponseInfo; }
    public List<AdapterResponseInfo> getAdapterResponses() { return adapterResponses; }
    public Bundle getResponseExtras() { return responseExtras; }
    /**
     * Prints two fields only; the SDK's toString gives a JSON text of all fields.
     */
    @Override public String toString() { return "ResponseInfo{" + responseId + ", " + mediationAdapterClassName + "}"; }
}

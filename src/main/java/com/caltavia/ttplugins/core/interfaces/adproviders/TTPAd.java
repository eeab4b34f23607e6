/*
 * Describes one ad object as the ad classes expose it. That covers the mediation facts from its
 * last load response, the max-prefixed details, a settable request id, whether it is loaded, and a
 * load started by key.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

/**
 * One ad object, with what its last load response said.
 */
public interface TTPAd {
    String getAdSourceInstanceId();
    String getMediationGroupName();
    String getMediationAbTestName();
    String getAbTestVariantName();
    List<Pair<String, Long>> getAdapterResponseInfo();
    String getAdNetwork();
    String getAdRequestId();
    void setAdRequestId(String adRequestId);
    String maxAdFormat();
    String maxAdUnitId();
    String maxNetworkName();
    boolean isLoaded();
    void loadAd(String key);
}

package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The ads module's manager. That module isn't here, so nothing implements it.
 */
public interface TTPAdsManager {
    /**
     * Sets a keyword that later ad requests carry.
     */
    void setKeywordForRequest(String key, String value);
}

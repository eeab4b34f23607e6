package com.caltavia.ttplugins.core.common;

import java.util.Map;

/**
 * The consent that ad requests follow, read from the privacy map (PrivacySettings.getPrivacyMap):
 * the keys GOT_CONSENT and IS_CCPA_JURISDICTION, each "true" or "false". A missing key reads as
 * false.
 */
public class TTPConsentData {
    public static final String GOT_CONSENT = "gotConsent";
    public static final String IS_CCPA_JURISDICTION = "isCcpaJurisdiction";

    private final Map<String, String> mPrivacyMap;

    public TTPConsentData(Map<String, String> privacyMap) {
        mPrivacyMap = privacyMap;
    }

    public boolean gotConsent() {
        return "true".equals(mPrivacyMap.get(GOT_CONSENT));
    }

    public boolean isCcpaJurisdiction() {
        return "true".equals(mPrivacyMap.get(IS_CCPA_JURISDICTION));
    }
}

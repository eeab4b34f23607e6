package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.Map;

/**
 * The privacy module's service, registered by the host.
 */
public interface PrivacySettings {
    AudienceMode getAudienceMode();

    ConsentType getConsent();

    boolean isGdprJurisdiction();

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    /**
     * Holds the keys that TTPConsentData reads.
     */
    Map<String, String> getPrivacyMap();

    void addListener(Listener listener);

    void addListener(TTPIageSetListener listener);

    interface Listener {
        void onConsentUpdate();
    }
}

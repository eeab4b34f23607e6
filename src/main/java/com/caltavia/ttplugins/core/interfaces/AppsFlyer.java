/*
 * Declares the attribution service that the ad and purchase code reports to. It covers named
 * events, purchases with or without a product id, single ad views with their ILRD data, and
 * accumulated ad revenue, beside queries for its own ids and type.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

import org.json.JSONObject;

/**
 * The attribution (MMP) service.
 */
public interface AppsFlyer {
    /**
     * The AdMob classes label their revenue postback "Adjust" when this is true and "AppsFlyer"
     * when it is false, as TTPAdmobAdsTest shows.
     */
    boolean isAdjustIncluded();

    String getAppsflyerId();

    String getMmpType();

    String getNameForFirebaseUserProperty();

    void forgetUser();

    boolean logEvent(String eventName, JSONObject params);

    void reportPurchase(float price, String currency);

    void reportPurchase(float price, String currency, String productId);

    void reportAdView(TTPMediationType mediation, String type, String network, TTPILRDData ilrdData);

    void reportAccumulatedAdRevenue(float revenue);

    /**
     * Does nothing unless the MMP takes ARPU events.
     */
    default void logArpuCpeEvent(String eventName) {
    }
}

/*
 * Holds the revenue data of one ad impression. Revenue and currency are fixed when the object is
 * built. Each constructor fills its own optional fields: precision and response id from AdMob, or
 * a creative id from the Unity side. It leaves the others null. The two setters add the placements
 * and the ad unit id later, so a reader has to expect nulls in any field the chosen constructor
 * did not set.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Impression-level revenue data of one ad impression.
 */
public class TTPILRDData {
    /**
     * A double: the AdMob constructor widens its float, so 1.5f stays exactly 1.5, but 0.1f
     * becomes 0.10000000149011612.
     */
    private final double revenue;
    private final String currency;
    /**
     * Not final, but only a constructor sets it; an object built from a Unity ad view keeps it
     * null.
     */
    private String precision;
    private String responseId;
    private String creativeIdentifier;
    private String networkPlacement;
    private String placement;
    private String adUnitId;

    /**
     * From an AdMob paid event.
     */
    public TTPILRDData(float value, String currency, String precision, String responseId) {
        this.revenue = value;
        this.currency = currency;
        this.precision = precision;
        this.responseId = responseId;
    }

    /**
     * From an ad view the Unity side reports.
     */
    public TTPILRDData(double revenue, String currency, String creativeIdentifier) {
        this.revenue = revenue;
        this.currency = currency;
        this.creativeIdentifier = creativeIdentifier;
    }

    /**
     * Sets both placements in one call, so passing null for one of them clears any value it held.
     */
    public void setAdditionalILRDData(String networkPlacement, String placement) {
        this.networkPlacement = networkPlacement;
        this.placement = placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrecision() {
        return precision;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getCreativeIdentifier() {
        return creativeIdentifier;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * In the tests, the dynamic units set this to their key ("ilrd 0.0  UNKNOWN k"), while the
     * plain interstitial leaves it null.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}

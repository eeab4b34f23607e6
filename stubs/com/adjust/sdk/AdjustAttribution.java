// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

public class AdjustAttribution {
    public String network, campaign, creative, clickLabel, costCurrency, costType, adgroup, trackerName, trackerToken, adid, fbInstallReferrer;
    public Double costAmount = Double.NaN;
}

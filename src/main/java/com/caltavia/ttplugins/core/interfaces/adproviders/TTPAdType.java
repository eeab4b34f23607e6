/*
 * Names the three ad formats that the history collector records per request.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    BANNERS
}

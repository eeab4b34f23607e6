package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    /**
     * Records one ad show of the given type together with its revenue.
     */
    void trackAdUserProperties(TTPAdType adType, float revenue);
    /**
     * Takes the running IAP revenue total, not the amount of one purchase.
     */
    void reportTotalIapRevenue(double totalRevenue);
}

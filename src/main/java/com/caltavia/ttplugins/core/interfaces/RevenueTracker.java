/*
 * Contract for recording revenue per ad type and reporting the cumulative in-app purchase revenue.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, float revenue);
    void reportTotalIapRevenue(double totalRevenue);
}

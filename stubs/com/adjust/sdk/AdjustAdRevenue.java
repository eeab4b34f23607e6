// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustAdRevenue {
    public final String source;
    public Double revenue;
    public String currency, unit, network;
    public final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustAdRevenue(String source) { this.source = source; }

    public void setRevenue(Double revenue, String currency) { this.revenue = revenue; this.currency = currency; }
    public void setAdRevenueUnit(String unit) { this.unit = unit; }
    public void setAdRevenueNetwork(String network) { this.network = network; }
    /**
     * Keeps any key and value, null or empty ones too; the Adjust SDK logs and drops a pair with a
     * null or empty part.
     */
    public void addPartnerParameter(String key, String value) { partnerParameters.put(key, value); }
}

// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String token;
    public Double revenue;
    public String currency;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String token) { this.token = token; }

    public void setRevenue(double revenue, String currency) { this.revenue = revenue; this.currency = currency; }
    /**
     * Keeps null or empty keys and values too; the Adjust SDK logs and drops such a pair.
     */
    public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }
}

// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustThirdPartySharing {
    public final Boolean enabled;
    private final Map<String, Map<String, String>> granularOptions = new LinkedHashMap<>();

    public AdjustThirdPartySharing(Boolean enabled) { this.enabled = enabled; }

    public void addGranularOption(String partner, String key, String value) {
        granularOptions.computeIfAbsent(partner, p -> new LinkedHashMap<>()).put(key, value);
    }

    public Map<String, Map<String, String>> getGranularOptions() { return granularOptions; }
}

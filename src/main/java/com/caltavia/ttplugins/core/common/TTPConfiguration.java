package com.caltavia.ttplugins.core.common;

import org.json.JSONObject;

/**
 * The SDK's configuration JSON, read by section.
 */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    /**
     * The named section; a missing section reads as an empty object.
     */
    public JSONObject getConfiguration(String name) {
        JSONObject section = mConfiguration.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }
}

package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

import java.util.Map;

/**
 * The analytics module's service, registered by the host. targets is a bit mask of the analytics
 * destinations; the boolean options mean what the analytics module says.
 */
public interface Analytics {
    void setUserProperties(Map<String, String> userProperties);

    void logEvent(long targets, String eventName, JSONObject params, boolean option1, boolean option2);

    void logEvent(long targets, String eventName, JSONObject params, boolean option1, boolean option2, boolean option3);
}

package com.caltavia.ttplugins.core.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The recent steps and the custom keys that describe the app's state, kept for crash reports.
 */
public class TTPBreadCrumbs {
    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";

    private static final int MAX_BREAD_CRUMBS = 50;
    private static final Deque<String> sBreadCrumbs = new ArrayDeque<>();
    private static final Map<String, String> sCustomKeys = new HashMap<>();

    /**
     * Keeps the last MAX_BREAD_CRUMBS crumbs.
     */
    public static synchronized void writeBreadCrumb(String breadCrumb) {
        if (sBreadCrumbs.size() == MAX_BREAD_CRUMBS) {
            sBreadCrumbs.removeFirst();
        }
        sBreadCrumbs.addLast(breadCrumb);
    }

    public static synchronized void setCustomKey(String key, String value) {
        sCustomKeys.put(key, value);
    }
}

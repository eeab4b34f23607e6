/*
 * Keeps one process-wide count per TTPErrorCode; recordErrorCode adds one under the instance lock,
 * and a code seen for the first time starts at 1.
 */
package com.caltavia.ttplugins.core.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts the errors recorded by code.
 */
public class TTPErrorCenter {
    private static final TTPErrorCenter sInstance = new TTPErrorCenter();

    /**
     * Codes never recorded have no entry.
     */
    private final Map<TTPErrorCode, Integer> mCounts = new EnumMap<>(TTPErrorCode.class);

    public static TTPErrorCenter sharedInstance() {
        return sInstance;
    }

    public synchronized void recordErrorCode(TTPErrorCode errorCode) {
        Integer count = mCounts.get(errorCode);
        mCounts.put(errorCode, count == null ? 1 : count + 1);
    }
}

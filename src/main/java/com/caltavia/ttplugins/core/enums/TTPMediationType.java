/*
 * Names the two mediation platforms that an ad view can be reported under.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    ADMOB,
    MAX
}

package com.caltavia.ttplugins.core.enums;

/**
 * Who the app is for. MIXED_UNKNOWN is a mixed audience whose age is not yet known; CHILDREN and
 * MIXED_CHILDREN turn on children mode; NON_CHILDREN is neither.
 */
public enum AudienceMode {
    MIXED_UNKNOWN,
    CHILDREN,
    MIXED_CHILDREN,
    NON_CHILDREN
}

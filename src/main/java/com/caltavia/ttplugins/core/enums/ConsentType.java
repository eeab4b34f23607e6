package com.caltavia.ttplugins.core.enums;

/**
 * The user's consent: UNKNOWN until the user has answered.
 */
public enum ConsentType {
    UNKNOWN,
    GRANTED,
    DENIED
}

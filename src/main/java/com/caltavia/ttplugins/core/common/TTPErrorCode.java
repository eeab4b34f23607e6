/*
 * Error codes whose occurrences TTPErrorCenter counts.
 */
package com.caltavia.ttplugins.core.common;

public enum TTPErrorCode {
    Monetization_Inter_Show,
    Monetization_RV_Load
}

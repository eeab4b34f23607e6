/*
 * Lists the attribution (MMP) kinds known here; Adjust is the only one.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMMPType {
    TTP_MMP_ADJUST
}

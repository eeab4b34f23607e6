/*
 * Exposes one value, the Adjust id, through a single getter.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Adjust {
    String getAdjustId();
}

package com.caltavia.ttplugins.core.interfaces;

public interface TTPIageSetListener {
    /**
     * The user's age was set while the audience mode was mixed and unknown.
     */
    void ageWasSetInMixedMode();
}

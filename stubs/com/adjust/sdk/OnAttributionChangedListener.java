// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}

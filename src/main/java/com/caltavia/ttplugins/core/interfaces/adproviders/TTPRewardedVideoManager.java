/*
 * Rewarded video manager contract: start caching, check readiness for a nullable placement, show
 * with a non-null placement and reward listener, and get or set a key.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TTPRewardedVideoManager {
    String getLocation();
    TTPAd getShownRewardedAd();
    void startCaching();
    boolean isLoaded(@Nullable String placement);
    String show(@Nonnull String placement, @Nonnull TTPEarnedRewardListener earnedRewardListener);
    String getKey();
    void setKey(@Nonnull String key);
}

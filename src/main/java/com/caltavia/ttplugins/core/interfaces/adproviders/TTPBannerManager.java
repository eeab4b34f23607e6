package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

/**
 * Keeps one banner loaded for an ad unit key, reloading it every request cycle while requesting.
 */
public interface TTPBannerManager {
    void setAdKey(String adKey);
    /**
     * Seconds between loads; null loads only on request.
     */
    void setRequestCycleInterval(Integer interval);
    void startRequesting();
    void stopRequesting();
    Size getAdaptiveBannerSize();
    View getCurrentAdView();
    void notifyBannerActive(boolean isActive);
}

package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

/**
 * An interstitial that shows on the host's activity and reports to one listener.
 */
public interface TTPInterstitialAd {
    void show(final Activity activity);
    void setAdListener(TTPInterstitialAdListener adListener);
}

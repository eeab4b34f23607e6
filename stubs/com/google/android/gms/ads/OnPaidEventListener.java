// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the AdMob ad classes).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}

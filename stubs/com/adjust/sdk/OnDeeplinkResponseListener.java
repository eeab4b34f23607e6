// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}

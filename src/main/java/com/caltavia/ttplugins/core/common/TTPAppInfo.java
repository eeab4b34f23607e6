/*
 * Holds the host activity given to TTPServiceManager, so services can reach it through the service
 * map.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;

public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    /**
     * The host's activity.
     */
    public Activity getActivity() {
        return mActivity;
    }
}

package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class TTPGameTimeManager {
    private final Context mContext;

    public TTPGameTimeManager(Context context) {
        mContext = context;
    }

    /**
     * Time since the app was first installed (PackageInfo.firstInstallTime).
     */
    public long millisSinceInstall() {
        try {
            long installTime = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() - installTime;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}

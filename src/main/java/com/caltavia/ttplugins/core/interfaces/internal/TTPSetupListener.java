package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

public interface TTPSetupListener {
    /**
     * Called once the service manager has set up every service.
     */
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}

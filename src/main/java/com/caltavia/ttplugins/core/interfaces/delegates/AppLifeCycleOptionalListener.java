package com.caltavia.ttplugins.core.interfaces.delegates;

import com.caltavia.ttplugins.core.TTPSessionMgr;

/**
 * Hears the host activity's resume and pause; subclasses override what they need.
 */
public class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }
}

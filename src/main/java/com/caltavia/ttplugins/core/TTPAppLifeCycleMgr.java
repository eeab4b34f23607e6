/*
 * Registers itself for the application's activity lifecycle callbacks when built and reacts only
 * to the activity it was given. On that activity's resume it asks TTPSessionMgr whether the
 * session is new or continued and passes the answer to each listener in order of registration. On
 * pause it records the pause time first, then tells the listeners. The other lifecycle callbacks
 * are ignored.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the host activity's resume, with its session state, and pause to the registered
 * listeners.
 */
public class TTPAppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;
    private final TTPSessionMgr mSessionMgr = new TTPSessionMgr();
    private final List<AppLifeCycleOptionalListener> mListeners = new ArrayList<>();

    public TTPAppLifeCycleMgr(Activity activity) {
        mActivity = activity;
        // The application reports every activity's lifecycle, which is why each callback below
        // checks which activity it is for.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An identity check: events from any other activity are skipped.
        if (activity != mActivity) {
            return;
        }
        // The first resume is always NEW_SESSION; a later one is new only after a pause of at
        // least 30 minutes.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        // The pause time is stamped before the listeners run, and the next resume measures from
        // it.
        mSessionMgr.onPause();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onPaused();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

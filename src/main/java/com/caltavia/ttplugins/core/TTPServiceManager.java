package com.caltavia.ttplugins.core;

import android.app.Activity;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.tt_plugins_adjust.TTPAdjustImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start, made by the host with its activity and the SDK's configuration JSON. It makes
 * the core services; the host then registers its own services (Analytics, PrivacySettings,
 * TTPUnityMessenger) and calls setup().
 */
public class TTPServiceManager {
    private final ServiceMap mServiceMap = new ServiceMap();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();
    private final JSONObject mConfiguration;

    public TTPServiceManager(Activity activity, JSONObject configuration) {
        mConfiguration = configuration;
        TTPEventsFileHandler.init(activity);
        registerService(TTPAppInfo.class, new TTPAppInfo(activity));
        registerService(TTPLocalStorage.class, new TTPLocalStorage(activity));
        registerService(TTPConfiguration.class, new TTPConfiguration(configuration));
        registerService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        registerService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity));
        registerService(TTPGameTimeManager.class, new TTPGameTimeManager(activity));
        registerService(TTPServiceManager.class, this);
    }

    /**
     * Registers a service under the interface or class that callers look it up by.
     */
    public <T> void registerService(Class<T> type, T service) {
        mServiceMap.mServices.put(type, service);
    }

    public void addSetupListener(TTPSetupListener listener) {
        mSetupListeners.add(listener);
    }

    /**
     * Makes the plug-ins, then calls the setup listeners, including those the plug-ins added.
     */
    public void setup() {
        // The plug-ins are made here, before the listeners run. Adjust serves as the AppsFlyer
        // (MMP) service too; it is handed the SDK's configuration JSON as its global config.
        TTPAdjustImpl adjust = new TTPAdjustImpl(mServiceMap, mConfiguration);
        registerService(AppsFlyer.class, adjust);
        registerService(Adjust.class, adjust);
        // After Adjust, which the tracker takes as its MMP.
        registerService(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        for (TTPSetupListener listener : mSetupListeners) {
            listener.onSetupComplete(mServiceMap);
        }
    }

    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        /**
         * The service registered under type, or null.
         */
        public <T> T getService(Class<T> type) {
            return type.cast(mServices.get(type));
        }
    }
}

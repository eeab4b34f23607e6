// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken, environment;
    public final boolean allowSuppressLogLevel;
    public LogLevel logLevel;
    public boolean needsCost, sendInBackground, coppaCompliant, playStoreKidsApp;
    public String fbAppId, externalDeviceId;
    public OnSessionTrackingSucceededListener sessionSucceededListener;
    public OnSessionTrackingFailedListener sessionFailedListener;
    public OnAttributionChangedListener attributionChangedListener;
    public OnEventTrackingSucceededListener eventSucceededListener;
    public OnEventTrackingFailedListener eventFailedListener;
    public OnDeeplinkResponseListener deeplinkResponseListener;

    /**
     * Keeps the app token and environment unchecked, whereas the Adjust SDK checks both here and
     * marks a config with a bad one invalid.
     */
    public AdjustConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
        this.allowSuppressLogLevel = allowSuppressLogLevel;
    }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }
    public void setNeedsCost(boolean needsCost) { this.needsCost = needsCost; }
    public void setSendInBackground(boolean sendInBackground) { this.sendInBackground = sendInBackground; }
    public void setFbAppId(String fbAppId) { this.fbAppId = fbAppId; }
    public void setExternalDeviceId(String externalDeviceId) { this.externalDeviceId = externalDeviceId; }
    public void setCoppaCompliantEnabled(boolean enabled) { coppaCompliant = enabled; }
    public void setPlayStoreKidsAppEnabled(boolean enabled) { playStoreKidsApp = enabled; }
    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener l) { sessionSucceededListener = l; }
    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener l) { sessionFailedListener = l; }
    public void setOnAttributionChangedListener(OnAttributionChangedListener l) { attributionChangedListener = l; }
    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener l) { eventSucceededListener = l; }
    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener l) { eventFailedListener = l; }
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener l) { deeplinkResponseListener = l; }
}

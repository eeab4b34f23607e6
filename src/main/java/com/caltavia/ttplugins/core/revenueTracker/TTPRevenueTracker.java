/*
 * Accumulates ad revenue per ad type and overall, persists it in local storage, publishes it as
 * analytics user properties, and fires one-time cumulative ARPU threshold events. The constructor
 * loads persisted totals and reads the attribution window from "additionalConfig", while a setup
 * listener later swaps in the analytics, MMP and game-time services. Each ad revenue report bumps
 * that type's show count and revenue, stores it as JSON, adds to the overall total, sends user
 * properties and checks thresholds. IAP reports replace the IAP total and check thresholds too.
 */
package com.caltavia.ttplugins.core.revenueTracker;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRevenueTracker implements RevenueTracker {
    private static final String TAG = "TTPRevenueTracker";

    /**
     * Holds the per-type JSON under each enum name, the overall total under
     * "totalAccumulatedAdRevenue", and a boolean flag per sent ARPU event name.
     */
    private TTPLocalStorage mLocalStorage;
    /**
     * May be null; every use is guarded by a null check.
     */
    private AppsFlyer mMmp;
    private Analytics mAnalytics;
    /**
     * Not null-checked; it is only read by isUserInAttrWindow when the trigger type is not
     * DISABLED.
     */
    protected TTPGameTimeManager mGameTimeManager;

    /**
     * Loaded once in the constructor and then mutated in place by calculateAdUserProperties.
     */
    private TTPAdUserProperties mIntersUserProperties;
    private TTPAdUserProperties mRvsUserProperties;
    /**
     * Sum over every ad type, written back to storage after each update, so it survives restarts.
     */
    private float mTotalAccumulatedAdRevenue = 0;
    /**
     * Ascending thresholds; each yields an event name from the value times 100, e.g. 0.25 gives
     * "cumulative_arpu25_d7" and 1.5 gives "cumulative_arpu150_d7" under D7.
     */
    private ArrayList<Double> mArpuCpeTriggers = new ArrayList<Double>(
            Arrays.asList(0.25d, 0.5d, 0.75d, 1d, 1.5d, 2d, 3d, 4d, 5d, 7d, 10d));
    /**
     * Not persisted; it stays 0 until the first reportTotalIapRevenue call on this instance, and
     * each call replaces it rather than adding.
     */
    private float mTotalIapRevenue = 0;
    private ArpuCpeTriggerType mArpuCpeTriggerType;

    /**
     * readArpuParamsFromAdditionalConfig must run before any tryLogArpuEvent call, since
     * mArpuCpeTriggerType is null until then and toString on it would throw; loadStoredValues
     * needs mLocalStorage set first.
     */
    public TTPRevenueTracker(TTPServiceManager.ServiceMap servicesMap) {
        Log.d(TAG, "init");
        mLocalStorage = servicesMap.getService(TTPLocalStorage.class);
        mAnalytics = servicesMap.getService(Analytics.class);
        mMmp = servicesMap.getService(AppsFlyer.class);
        mGameTimeManager = servicesMap.getService(TTPGameTimeManager.class);
        TTPServiceManager serviceManager = servicesMap.getService(TTPServiceManager.class);
        // Reassigns the three services when setup completes, replacing whatever the initial
        // service map returned.
        serviceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mAnalytics = serviceMap.getService(Analytics.class);
                mMmp = serviceMap.getService(AppsFlyer.class);
                mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
            }
        });
        loadStoredValues();
        readArpuParamsFromAdditionalConfig(servicesMap);
    }

    /**
     * Matching ignores case, so "d7" selects D7; any other value, or a missing key (defaulting to
     * ""), selects DISABLED and turns off ARPU events.
     */
    private void readArpuParamsFromAdditionalConfig(TTPServiceManager.ServiceMap servicesMap) {
        TTPConfiguration config = servicesMap.getService(TTPConfiguration.class);
        String attrWindow = config.getConfiguration("additionalConfig").optString("attrWindow", "");
        if (attrWindow.equalsIgnoreCase("D0")) {
            mArpuCpeTriggerType = ArpuCpeTriggerType.D0;
        } else if (attrWindow.equalsIgnoreCase("D7")) {
            mArpuCpeTriggerType = ArpuCpeTriggerType.D7;
        } else if (attrWindow.equalsIgnoreCase("D30")) {
            mArpuCpeTriggerType = ArpuCpeTriggerType.D30;
        } else {
            mArpuCpeTriggerType = ArpuCpeTriggerType.DISABLED;
        }
    }

    /**
     * A missing stored total starts the overall sum at 0.
     */
    private void loadStoredValues() {
        mIntersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);
        mRvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);
        mTotalAccumulatedAdRevenue = mLocalStorage.getFloat("totalAccumulatedAdRevenue", 0f);
        Log.d(TAG, "loadLocalValue mTotalAccumulatedAdRevenue = " +  mTotalAccumulatedAdRevenue);
    }

    /**
     * An absent, empty or unparsable stored string yields zero shows and revenue "0"; a missing
     * key inside valid JSON defaults the same way.
     */
    private TTPAdUserProperties loadLocalValue(TTPAdType adType) {
        String loadedString = mLocalStorage.getString(adType.name());
        Log.d(TAG, "loadLocalValue: adType = " + adType.name() + ", loadedString = " + loadedString);
        TTPAdUserProperties userProperties;
        if ((loadedString == null) || loadedString.isEmpty()) {
            userProperties = new TTPAdUserProperties(0, "0");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(loadedString);
                String storedAccumulatedAdRevenue = jsonObject.optString("accumulatedAdRevenue", "0");
                long storedNumOfShows = jsonObject.optLong("numOfShows", 0);
                userProperties = new TTPAdUserProperties(storedNumOfShows, storedAccumulatedAdRevenue);
            } catch (JSONException e) {
                e.printStackTrace();
                userProperties = new TTPAdUserProperties(0, "0");
            }
        }
        return userProperties;
    }

    @Override
    public void trackAdUserProperties(TTPAdType adType, float revenue) {
        Log.d(TAG, "trackAdUserProperties: adType=" + adType.name() + ", revenue=" + revenue);
        TTPAdUserProperties currentAdUserProperties = null;
        switch (adType) {
            case INTERSTITIALS:
                mIntersUserProperties = calculateAdUserProperties(mIntersUserProperties, revenue);
                currentAdUserProperties = mIntersUserProperties;
                updateAdShowsLocalDetails(adType, currentAdUserProperties);
                break;
            case REWARDED_ADS:
                mRvsUserProperties = calculateAdUserProperties(mRvsUserProperties, revenue);
                currentAdUserProperties = mRvsUserProperties;
                updateAdShowsLocalDetails(adType, currentAdUserProperties);
                break;

        }
        // The total is updated and persisted before the threshold check so tryLogArpuEvent sees
        // this revenue.
        mTotalAccumulatedAdRevenue += revenue;
        mLocalStorage.setFloat("totalAccumulatedAdRevenue", mTotalAccumulatedAdRevenue);
        if (currentAdUserProperties != null) {
            trackUserProperties(adType, currentAdUserProperties.accumulatedAdRevenue, currentAdUserProperties.numOfShows, mTotalAccumulatedAdRevenue);
        } else {
            trackUserProperties(adType, null, 0, mTotalAccumulatedAdRevenue);
        }
        tryLogArpuEvent();
    }

    @Override
    public void reportTotalIapRevenue(double totalRevenue) {
        Log.d(TAG, "reportTotalIapRevenue totalRevenue = " + totalRevenue);
        // A total, not an increment, so repeated reports of the same value do not inflate ARPU.
        mTotalIapRevenue = (float)totalRevenue;
        tryLogArpuEvent();
    }

    /**
     * Mutates and returns the same object; a null input starts from zero. Float.parseFloat throws
     * NumberFormatException if the stored revenue string is not numeric.
     */
    private TTPAdUserProperties calculateAdUserProperties(TTPAdUserProperties adUserProperties, float showRevenue) {
        if(adUserProperties == null) {
            adUserProperties = new TTPAdUserProperties(0, "0");
        }
        adUserProperties.numOfShows += 1;
        float calculatedAccumulatedAdRevenue = Float.parseFloat(adUserProperties.accumulatedAdRevenue) + showRevenue;
        adUserProperties.accumulatedAdRevenue = String.valueOf(calculatedAccumulatedAdRevenue);

        return adUserProperties;
    }

    /**
     * The per-type keys are only set for the two known types; "ttpAdRev" is always sent.
     */
    private void trackUserProperties(TTPAdType adType, String accumulatedAdRevenue, long numOfShows, float totalAdRevenue) {
        Map<String, String> userProperties = new HashMap<>();
        switch (adType) {
            case INTERSTITIALS:
                userProperties.put("ttpInterShows", String.valueOf(numOfShows));
                userProperties.put("ttpInterRev", String.valueOf(accumulatedAdRevenue));
                break;
            case REWARDED_ADS:
                userProperties.put("ttpRvShows", String.valueOf(numOfShows));
                userProperties.put("ttpRvRev", String.valueOf(accumulatedAdRevenue));
                break;
        }
        userProperties.put("ttpAdRev", String.valueOf(totalAdRevenue));

        StringBuilder builder = new StringBuilder();
        builder.append("trackUserProperties: ");
        // HashMap iteration order is unspecified, so the log order of keys varies.
        for (String key : userProperties.keySet()) {
            builder.append(key + "=" + userProperties.get(key)).append(", ");
        }

        Log.d(TAG, builder.toString());

        // Without an analytics service the properties are dropped, not queued.
        if(mAnalytics != null) {
            mAnalytics.setUserProperties(userProperties);
        }
    }

    /**
     * Writes {"numOfShows":n,"accumulatedAdRevenue":"s"} under adType.name(), the same key and
     * fields loadLocalValue reads back.
     */
    private void updateAdShowsLocalDetails(TTPAdType adType, TTPAdUserProperties currentAdUserProperties) {
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("numOfShows", currentAdUserProperties.numOfShows);
            jsonObject.put("accumulatedAdRevenue", currentAdUserProperties.accumulatedAdRevenue);
        } catch (JSONException e) {
            Log.d(TAG, "updateAdShowsLocalDetails: exception = " + e.getMessage());
            e.printStackTrace();
        }

        // Storage is written even after a JSONException, so a partially filled object can be
        // saved.
        mLocalStorage.setString(adType.name(), jsonObject.toString());
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name() + ", adShowString = " + jsonObject);
    }

    /**
     * Every threshold is checked on every call, so several events can fire at once: a first total
     * of 1.2 inside the window sends the 25, 50, 75 and 100 events.
     */
    private void tryLogArpuEvent() {
        final double totalArpu = mTotalAccumulatedAdRevenue + mTotalIapRevenue;
        String triggerType = mArpuCpeTriggerType.toString();
        if (mArpuCpeTriggerType != ArpuCpeTriggerType.DISABLED) {
            for (double triggerValue : mArpuCpeTriggers) {
                Log.d(TAG, "tryLogArpuEvent: trigger=" + triggerValue + ", totalArpu=" + totalArpu);
                String eventName = "cumulative_arpu" + (int) (triggerValue * 100) + "_" + triggerType;
                boolean isUserInAttrWindow = isUserInAttrWindow();
                // The flag key includes the window suffix, so switching from D7 to D30 lets a
                // fresh set of events be sent.
                boolean eventWasSentAlready = mLocalStorage.getBoolean(eventName, false);
                Log.d(TAG, "tryLogArpuEvent: isUserInAttrWindow=" + isUserInAttrWindow
                        + ", eventWasSentAlready=" + eventWasSentAlready
                        + "  (totalArpu >= triggerValue)=" + (totalArpu >= triggerValue));

                if (isUserInAttrWindow && !eventWasSentAlready && (totalArpu >= triggerValue)) {
                    if (mMmp != null) {
                        mMmp.logArpuCpeEvent(eventName);
                    }
                    if (mAnalytics != null) {
                        mAnalytics.logEvent(4L, eventName, null, false, true);
                    }
                    // Marked sent whether or not either sink was present, so the event is not
                    // retried later.
                    mLocalStorage.setBoolean(eventName, true);
                }
            }
        } else {
            Log.d(TAG, "tryLogArpuEvent: attrWindow is not configured or is not D0, D7 or D30");
        }
    }

    /**
     * Comparisons are strict: under D7, exactly 604800000 ms since install is already outside;
     * DISABLED falls through to false.
     */
    private boolean isUserInAttrWindow() {
        long millisSinceInstall = mGameTimeManager.millisSinceInstall();
        // windows of 1, 7 and 30 days in milliseconds
        switch (mArpuCpeTriggerType) {
            case D0:
                return millisSinceInstall < 86400000L;
            case D7:
                return millisSinceInstall < 604800000L;
            case D30:
                return millisSinceInstall < 2592000000L;
        }
        return false;
    }

    /**
     * Revenue is kept as a string so it round-trips through the stored JSON unchanged.
     */
    private class TTPAdUserProperties {
        private long numOfShows;
        private String accumulatedAdRevenue;

        TTPAdUserProperties(long numOfShows, String accumulatedAdRevenue) {
            this.numOfShows = numOfShows;
            this.accumulatedAdRevenue = accumulatedAdRevenue;
        }
    }

    /**
     * The lowercase value is the suffix appended to ARPU event names; DISABLED never reaches a
     * name because tryLogArpuEvent skips its loop for it.
     */
    private enum ArpuCpeTriggerType {
        D0("d0"),
        D7("d7"),
        D30("d30"),
        DISABLED("Disabled"); //Or missing config

        private final String value;

        ArpuCpeTriggerType(String v) {
            value = v;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}

// Stand-in for the Adjust SDK, written from this project's callers (TTPAdjustImpl).
// Keeps what the app hands over; adid and attribution come from Adjust's server, so they stay null
// unless a caller (a test) sets them.
package com.adjust.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static AdjustConfig config;
    public static int started, resumed, paused, forgotten;
    public static boolean offline;
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new ArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharings = new ArrayList<>();
    public static volatile String adid;
    public static volatile AdjustAttribution attribution;

    public static void onCreate(AdjustConfig adjustConfig) { config = adjustConfig; started++; }
    public static void onResume() { resumed++; }
    public static void onPause() { paused++; }
    public static void setOfflineMode(boolean enabled) { offline = enabled; }
    public static void gdprForgetMe(Context context) { forgotten++; }
    public static void trackEvent(AdjustEvent event) { events.add(event); }
    public static void trackAdRevenue(AdjustAdRevenue adRevenue) { adRevenues.add(adRevenue); }
    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) { thirdPartySharings.add(sharing); }
    public static String getAdid() { return adid; }
    public static AdjustAttribution getAttribution() { return attribution; }

    public static void reset() {
        config = null; started = resumed = paused = forgotten = 0; offline = false;
        events.clear(); adRevenues.clear(); thirdPartySharings.clear(); adid = null; attribution = null;
    }
}

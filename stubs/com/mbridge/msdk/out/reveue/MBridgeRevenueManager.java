// Stand-in for the Mintegral SDK, written from this project's callers (TTPAdmobBaseAd).
package com.mbridge.msdk.out.reveue;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class MBridgeRevenueManager {
    /** Every entity handed to track, in order. */
    public static final List<MBridgeRevenueParamsEntityForAdmob> TRACKED = new ArrayList<>();

    public static void track(Context context, MBridgeRevenueParamsEntityForAdmob params) { TRACKED.add(params); }
}

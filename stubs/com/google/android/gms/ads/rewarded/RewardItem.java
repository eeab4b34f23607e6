// Stand-in for the Google Mobile Ads SDK, written from this project's callers (the rewarded AdMob ad
// classes).
package com.google.android.gms.ads.rewarded;

import java.util.HashMap;
import java.util.Map;

public final class RewardItem {
    /** The reward an ad of an ad unit grants; a unit not listed grants 0 of type "". */
    public static final Map<String, RewardItem> BY_AD_UNIT = new HashMap<>();
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) { this.amount = amount; this.type = type; }
    public int getAmount() { return amount; }
    public String getType() { return type; }
}

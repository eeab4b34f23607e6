package com.caltavia.ttplugins.core.floorAdjusted

import org.json.JSONObject

/**
 * Hands out the ad units to try in order. The host hands it in.
 */
fun interface TTPFloorAdjustedCoordinator {
    /** Answers with the next unit ("adUnit", "calculatedCPM", "adUnitCPM"), or null when none is left. */
    fun next(callback: (JSONObject?) -> Unit)
}

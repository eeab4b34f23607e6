package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/**
 * Keeps the history of ad requests and their responses for the floor-adjusted and dynamic modes.
 * The host hands it in.
 */
interface TTPAdHistoryCollector {
    /** Returns the id of the new request row, which the later response updates. */
    fun trackAdRequest(adType: TTPAdType, adProvider: Double?, cpm: Double?, adUnit: String): Long
    /** Revenue comes multiplied by 1000. */
    fun trackAdResponse(id: Long, isSuccess: Boolean, revenue: Double?, network: String?)
    fun trackSentinelData(adType: TTPAdType, adUnit: String? = null)
}

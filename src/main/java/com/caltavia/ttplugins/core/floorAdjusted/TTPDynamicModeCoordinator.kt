package com.caltavia.ttplugins.core.floorAdjusted

/**
 * Gives the floor of an ad unit in dynamic mode. The host hands it in.
 */
fun interface TTPDynamicModeCoordinator {
    /** Answers with the floor, or null when there is none. */
    fun getFloorForAdUnit(adUnit: String, callback: (Double?) -> Unit)
}

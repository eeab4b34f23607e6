package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/**
 * Told of one banner's load result and paid events.
 */
interface InternalBannerListener {
    fun onAdFailedToLoad(message: String)
    fun onAdLoaded()
    fun onILRDDataReceived(data: TTPILRDData)
}

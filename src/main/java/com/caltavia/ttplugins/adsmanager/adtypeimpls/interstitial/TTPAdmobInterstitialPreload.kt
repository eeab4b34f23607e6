package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/**
 * An interstitial that keeps a buffer of preloaded ads and shows from it.
 */
interface TTPAdmobInterstitialPreload {
    fun startPreloading(preloadNumOfAds: Int)
    fun show()
    fun disable()
}

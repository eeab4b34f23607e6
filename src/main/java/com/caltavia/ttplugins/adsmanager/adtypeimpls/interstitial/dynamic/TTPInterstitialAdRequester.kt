/*
 * Defines a single-method requester for interstitial loads, plus a default instance. The default
 * builds an ad request carrying the consent data and the optional CPM floor. It then starts the
 * AdMob load inside a new main-dispatcher coroutine, so `load` returns before the request goes out
 * and results arrive only through the callback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.app.Activity
import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pluggable boundary for fetching an interstitial [InterstitialAd] from AdMob. The default
 * implementation starts [InterstitialAd.load] on the main dispatcher; another implementation
 * can be supplied in its place.
 */
internal fun interface TTPInterstitialAdRequester {
    fun load(
        activity: Activity,
        adUnitKey: String,
        consentData: TTPConsentData,
        cpmFloor: Double?,
        callback: InterstitialAdLoadCallback
    )

    companion object {
        val DEFAULT: TTPInterstitialAdRequester = TTPInterstitialAdRequester {
                activity,
                adUnitKey,
                consentData,
                cpmFloor,
                callback
            ->
            CoroutineScope(Dispatchers.Main).launch {
                // A new TTPAdmobRequestHandler is built on every call, so no handler instance is
                // shared between loads.
                InterstitialAd.load(
                    activity,
                    adUnitKey,
                    TTPAdmobRequestHandler().createAdRequestWithExtras(consentData, cpmFloor),
                    callback
                )
            }
        }
    }
}

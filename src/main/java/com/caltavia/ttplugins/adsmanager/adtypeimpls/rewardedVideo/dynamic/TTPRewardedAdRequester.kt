/*
 * Puts rewarded-ad loading behind a single-method interface so that a different loader can be
 * supplied in place of the Google Mobile Ads call. The DEFAULT implementation builds a request
 * that carries the consent data and an optional CPM floor. It starts the load on the main
 * dispatcher and returns before the load finishes.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.app.Activity
import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Indirection for [RewardedAd.load].
 */
fun interface TTPRewardedAdRequester {

    fun load(
        activity: Activity,
        adUnitKey: String,
        consentData: TTPConsentData,
        cpmFloor: Double?,
        callback: RewardedAdLoadCallback
    )

    companion object {
        // This returns at once, so the caller learns the outcome only through callback. A new
        // TTPAdmobRequestHandler is created for each load.
        val DEFAULT: TTPRewardedAdRequester = TTPRewardedAdRequester { activity, adUnitKey, consentData, cpmFloor, callback ->
            CoroutineScope(Dispatchers.Main).launch {
                RewardedAd.load(
                    activity,
                    adUnitKey,
                    TTPAdmobRequestHandler().createAdRequestWithExtras(consentData, cpmFloor),
                    callback
                )
            }
        }
    }
}

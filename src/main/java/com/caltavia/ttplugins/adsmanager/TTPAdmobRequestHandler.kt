/*
 * Builds an AdMob ad request from consent data and an optional CPM floor. An AdMobAdapter extras
 * bundle is attached only when consent is missing or a floor is given; otherwise the plain builder
 * output is returned.
 */
package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

class TTPAdmobRequestHandler() {

    companion object {
        private const val TAG = "TTPAdmobRequestHandler"
    }

    fun createAdRequestWithExtras(
        consentData: TTPConsentData,
        cpmFloor: Double? = null
    ): AdRequest {
        val builder: AdRequest.Builder = AdRequest.Builder()
        val gotConsent = consentData.gotConsent()
        if (!gotConsent ||
            cpmFloor != null
        ) {
            val extras = Bundle()
            if (!gotConsent) {
                // Without consent, a CCPA jurisdiction sets "rdp" to "1" and any other sets "npa"
                // to "1", never both.
                val key = if (consentData.isCcpaJurisdiction()) "rdp" else "npa"
                Log.v(TAG, "addExtrasToRequest $key - 1")
                extras.putString(key, "1")
            }

            if (cpmFloor != null) {
                Log.v(TAG, "addExtrasToRequest rusd - $cpmFloor")
                // The floor is stored as its string form, so 0.5 becomes "0.5".
                extras.putString("rusd", cpmFloor.toString())
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        return builder.build()
    }
}

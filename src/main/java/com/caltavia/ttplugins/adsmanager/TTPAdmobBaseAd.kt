package com.caltavia.ttplugins.adsmanager

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForAdmob

abstract class TTPAdmobBaseAd(
    serviceMap: TTPServiceManager.ServiceMap
) : TTPAd {

    companion object {
        private const val TAG = "TTPAdmobBaseAd"
    }

    var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        protected set

    private val mAppsFlyer: AppsFlyer? = serviceMap.getService(AppsFlyer::class.java)
    private var mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    private var adRequestId: String? = null
    private var mResponseInfo: ResponseInfo? = null
    var mAdNetwork: String = "admob-unknown"
    var mRequestHandler: TTPAdmobRequestHandler = TTPAdmobRequestHandler()
        protected set

    /**
     * The source ID associated with the response provided from Google Mediation.
     *
     * If the response is not filled by an ad source, this method returns "NA".
     *
     * @return the source ID for the response
     */
    override fun getAdSourceInstanceId(): String {
        return mResponseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId
            ?: "NA"
    }

    /**
     * This value represents the estimated revenue of an ad impression.
     * In some cases this value may be null.
     */
    val adValue: Double? get() {
        val responseExtras = mResponseInfo?.responseExtras
        // The key is checked first because Bundle.getDouble returns 0.0 for a missing key. Without
        // the check, a missing value would look like zero revenue instead of null.
        return if (responseExtras?.containsKey("ad_value") == true) {
            responseExtras.getDouble("ad_value")
        } else {
            null
        }
    }

    /**
     * The mediation group this ad request was a part of.
     *
     * If no mediation group was selected, this method returns "NA".
     *
     * @return the name for the mediation group
     */
    override fun getMediationGroupName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_group_name")
            ?: "NA"
    }

    /**
     * The Ab Test this ad request was a part of.
     *
     * If no Ab Test was selected, this method returns "NA".
     *
     * @return the name for the Ab Test
     */
    override fun getMediationAbTestName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_name")
            ?: "NA"
    }

    /**
     * The Ad Variant this ad request served.
     *
     * If no Ad Variant was selected, this method returns "NA".
     *
     * @return the name for the Ad Variant
     */
    override fun getAbTestVariantName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_variant")
            ?: "NA"
    }

    /**
     * The adapter attempted by Google Mediation, and their latency, for a given ad response.
     *
     * @return the adapter class names with their latencies, or null if there is no response.
     */
    override fun getAdapterResponseInfo(): List<Pair<String?, Long?>>? {
        // Returns null only when there is no response. A response with no adapter attempts gives
        // an empty list.
        mResponseInfo?.let { responseInfo ->
            val responses = mutableListOf<Pair<String?, Long?>>()
            for (adapterResponseInfo in responseInfo.adapterResponses) {
                responses.add(Pair(adapterResponseInfo.adapterClassName, adapterResponseInfo.latencyMillis))
            }
            return responses
        }
        return null
    }

    /**
     * A null response clears the stored info, so the getters return "NA" or null and the network
     * resets to "admob-unknown".
     */
    fun updateResponseInfoAndNetworkName(responseInfo: ResponseInfo?) {
        mResponseInfo = responseInfo
        mAdNetwork = extractAdNetwork(responseInfo)
    }

    /**
     * Mintegral postback for ROAS
     */
    protected fun mintegralROASDataPostback(adValue: AdValue, adUnitId: String) {
        Log.d(tag, "mintegralROASDataPostback:")
        var attributionPlatformString = "AppsFlyer"
        // Adjust only changes the platform label. The id sent is still the AppsFlyer id, and it is
        // null when AppsFlyer is absent.
        if (mAppsFlyer?.isAdjustIncluded() == true) {
            attributionPlatformString = "Adjust"
        }
        val attributionPlatformId = mAppsFlyer?.getAppsflyerId()
        Log.d(tag, "mintegralROASDataPostback: adUnitId=$adUnitId attributionPlatformString=$attributionPlatformString, attributionPlatformId=$attributionPlatformId")

        val revenueParamsEntityForAdmob = MBridgeRevenueParamsEntityForAdmob(attributionPlatformString, attributionPlatformId)
        revenueParamsEntityForAdmob.setAdmobRevenueInfo(adValue.precisionType, adValue.valueMicros, adValue.currencyCode)
        // With no response stored, this sends the string "null" rather than failing.
        revenueParamsEntityForAdmob.setAdmobResponseInfo(mResponseInfo.toString())
        Log.d(tag,"mintegralROASDataPostback: precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}, currencyCode=${adValue.currencyCode}, responseInfo=${mResponseInfo.toString()}")
        MBridgeRevenueManager.track(mAppInfo.activity, revenueParamsEntityForAdmob)
    }


    private fun extractAdNetwork(responseInfo: ResponseInfo?): String {
        if (responseInfo == null) {
            return "admob-unknown"
        }

        val medAdapterClassName = responseInfo.mediationAdapterClassName
        // A null or empty adapter class name gives "admob-unknown" without looking at the ad
        // source name.
        if (TextUtils.isEmpty(medAdapterClassName))
            return "admob-unknown"

        val adSourceName: String? = responseInfo.loadedAdapterResponseInfo?.adSourceName
        return TTPUtils.convertAdMobMedName(medAdapterClassName, adSourceName)
    }

    override fun getAdNetwork(): String {
        return mAdNetwork
    }

    /**
     * Create ILRD data class
     */
    fun createILRDData(adValue: AdValue) : TTPILRDData {
        val value = getNormalizedRevenueValueFromMicros(adValue.valueMicros)
        val currency = adValue.currencyCode
        val precision = convertPrecisionType(adValue.precisionType)
        // "NA" is used when no response has been stored yet.
        val responseId = mResponseInfo?.responseId ?: "NA"
        return TTPILRDData(value, currency, precision, responseId)
    }

    /**
     * Maps the AdValue precision codes 1 to 3 to names. Any other code, including 0, is reported
     * as "UNKNOWN".
     */
    private fun convertPrecisionType(precisionType: Int): String {
        return when (precisionType) {
            1 -> "ESTIMATED"
            2 -> "PUBLISHER_PROVIDED"
            3 -> "PRECISE"
            else -> "UNKNOWN"
        }
    }

    protected fun getNormalizedRevenueValueFromMicros(micros: Long): Float {
        // Float division turns micros into whole units, for example 2,500,000 micros gives 2.5.
        // Integer division would drop the fraction.
        val price = micros / 1000000.0f
        return getNormalizedRevenueValue(price)
    }

    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        // Revenue is capped at 15, so 20,000,000 micros (20.0) is reported as 15.0, while
        // 1,500,000 micros (1.5) passes through unchanged.
        return if (rawRevenue > 15) 15f else rawRevenue
    }

    val consentData: TTPConsentData get() {
        // A missing PrivacySettings service gives an empty privacy map rather than null.
        return TTPConsentData(mPrivacySettings?.getPrivacyMap() ?: HashMap())
    }

    override fun getAdRequestId(): String? {
        return adRequestId
    }

    override fun setAdRequestId(adRequestId: String?) {
        this.adRequestId = adRequestId
    }

    open val tag: String get() {
        return TAG
    }

    fun sendAdLoadedBreadcrumb(responseInfo: ResponseInfo?, adType: String) {
        TTPBreadCrumbs.writeBreadCrumb(
            "Ad Loaded: adType=$adType" +
                    ", mediationAdapterClassName=${responseInfo?.mediationAdapterClassName}" +
                    ", responseId=${responseInfo?.responseId}"
        )
    }
}

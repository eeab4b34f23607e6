/*
 * Adapts a rewarded video manager from the service map to the rewarded ads provider interface, and
 * registers itself as that manager's listener. Key, caching, load checks and show calls pass
 * straight to the manager. The manager's callbacks are relayed to the ad provider, the impression
 * handler and the listener set through setListener. impressionHandler keeps the location from the
 * latest show, which the callbacks read later. Listeners are optional, and when none is set,
 * callbacks only log and report to the provider or handler.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import org.json.JSONObject

/**
 * Wrapper for Admob API implementation.
 */
class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    /**
     * Used to send ad provider updates
     */
    private val adProvider: TTPAdProviderInternal
): TTPRewardedAdsProvider, TTPRewardedAdsListener {
    /**
     * Admob rewarded video manager
     */
    private var rewardedVideoManager: TTPRewardedVideoManager
    /**
     * Listener for rewarded video events
     */
    private var adEventsListener: TTPRewardedVideoEventsListener? = null
    /**
     * Receives rewards earned during show. When it is null, rewards are not forwarded.
     */
    private var earnedRewardListener: TTPEarnedRewardListener? = null

    /**
     * Ad type of the Admob Rewarded Ads
     */
    private var adType: TTPAdType

    /**
     * Built for REWARDED_ADS. It holds the location from the latest show and builds the impression
     * and ILRD payloads used by the callbacks.
     */
    private var impressionHandler: TTPImpressionHandler

    init {
        // Passing this makes the manager call onLoaded, onShown and the other callbacks below. The
        // cast throws if the service lookup does not return a TTPAdsManager.
        rewardedVideoManager = (serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager).createRewardedVideoManager(this)
        adType = TTPAdType.REWARDED_ADS
        // adType is assigned first because the handler is constructed with it.
        impressionHandler = TTPImpressionHandler(serviceMap, adType)
    }

    /**
     * Sets the key used by the rewarded video manager
     *
     * @param key The key to use
     */
    override fun setKey(key: String) {
        rewardedVideoManager.key = key
    }

    override fun getKey(): String {
        return rewardedVideoManager.key
    }

    override fun show(location: String): String {
        // The location is stored before showing so that onClosed and the onShown logs can read it.
        // The lambda looks up earnedRewardListener when a reward arrives rather than when show is
        // called.
        impressionHandler.setLocation(location)
        // The manager's String result is returned unchanged.
        return rewardedVideoManager.show(location) { amount, rewardType, rewardData ->
            earnedRewardListener?.onUserEarnedReward(amount, rewardType, rewardData)
        }
    }

    /**
     * Starts caching rewarded ads
     */
    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    /**
     * Set ad events listener
     */
    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        adEventsListener = listener
    }

    /**
     * Set reward listener
     */
    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        earnedRewardListener = listener
    }

    /**
     * Checks for the status of the Rewarded Video
     *
     * @param location The name of the availability placement
     * @return Loaded or not.
     */
    override fun loaded(location: String?): Boolean {
        // A null location is passed through to the manager as is.
        return rewardedVideoManager.isLoaded(location)
    }

    private fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(rewardedVideoManager.getShownRewardedAd())
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject {
        // Passes null as the first argument and takes the network from the ad the manager reports
        // as shown.
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedVideoManager.getShownRewardedAd().getAdNetwork())
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String) {
        // Loaded info goes out first, then a ready event with the revenue, which may be null. The
        // listener is notified last.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue)
        adEventsListener?.onAdLoaded(ad.adNetwork, location)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:" + revenue)
        adEventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String) {
        Log.d(TAG, "onAdFailedToLoad:" + errorMessage)
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
        // A failure sends a not-ready event with no revenue and with the error message.
        adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage)
        adEventsListener?.onAdFailedToLoad(ad.adNetwork, errorMessage, location)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d(
            "TTPRewardedVideoAd",
            String.format(
                "onAdShown:location=%s",
                impressionHandler.location
            )
        )
        // These logs build the show parameters and the impression event only to print them, so
        // nothing is sent from here.
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - " + getAdShowEventParameters())
        Log.d(
            "TTPRewardedVideoAd", String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                createFirebaseAdImpressionEvent()
            )
        )
        // The location here comes from the manager, while onClosed uses the location stored by
        // show.
        adEventsListener?.onAdShown(ad.adNetwork, rewardedVideoManager.getLocation())
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.adNetwork, impressionHandler.location)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        // Paid-event data goes only to the impression handler. onAdRevenuePaid instead passes the
        // listener parameters built by createILRDParametersForUnity.
        impressionHandler.handleImpression(ad, ilrdData)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        // The failure is reported through the impression handler rather than the ad provider, then
        // relayed with the manager's location. errorMessage may be null.
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage)
        adEventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage, rewardedVideoManager.getLocation())
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
    }

    override fun sendAdRequest() {
        // This only forwards a request event for REWARDED_ADS to the ad provider and does not call
        // the manager.
        adProvider.sendAdRequestEvent(adType)
    }

    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
    }
}

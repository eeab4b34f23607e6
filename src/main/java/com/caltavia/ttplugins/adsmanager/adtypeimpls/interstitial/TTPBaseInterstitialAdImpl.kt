/*
 * Base for AdMob interstitials: a subclass picks the ad unit key to load and reports loads,
 * failures and revenue, while this class loads one unit, configures and holds the InterstitialAd,
 * and shows it. The suspend loadAd ends only when the ad SDK's load callback fires. configureAd
 * attaches the full-screen and paid-event callbacks before it stores the ad, and dismissal or a
 * failed show clears the ad through dismissAd. The INTER_CACHED breadcrumb follows whether an ad
 * is held: false when a load starts and on dismiss or failure, true once an ad is configured.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The interstitial twin of TTPBaseRewardedAdImpl: loads an ad unit, keeps the ad and shows it.
 */
abstract class TTPBaseInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialAdsListener: TTPInterstitialAdListener,
) : TTPAdmobBaseAd(serviceMap) {

    /**
     * Replaced on each show; it gets onShow with the network once the ad appears and onDismiss
     * from dismissAd.
     */
    protected var showingCallback: ShowingCallback? = null
    /**
     * Non-null exactly while isLoaded is true; cleared by dismissAd.
     */
    protected var interstitialAd: InterstitialAd? = null

    /**
     * Null means there is no unit to load, and loadAd then ends false with no request sent.
     */
    abstract fun getNextAdUnitKey(): String?
    abstract fun getCurrentAdUnitKey(): String?
    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)
    /**
     * loadAd tries one unit per call, so it always passes isLast as true.
     */
    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)
    /**
     * The key is the current unit key, or the loading key when there is no current one.
     */
    protected abstract fun reportOnILRD(ilrdData: TTPILRDData, key: String)

    /**
     * One callback object is shared by every ad this instance loads; it reports this instance, not
     * the ad, to the listener.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            interstitialAdsListener.onClick(this@TTPBaseInterstitialAdImpl)
        }

        // A dismissed or failed ad is dropped, so the next show needs a fresh load.
        override fun onAdDismissedFullScreenContent() {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // The ad is dropped before onClosed, so a listener reacting to the close already sees
            // isLoaded as false.
            dismissAd()
            interstitialAdsListener.onClosed(this@TTPBaseInterstitialAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            dismissAd()
            // A null current key is reported as an empty string.
            interstitialAdsListener.onShowFailed(this@TTPBaseInterstitialAdImpl, error.message, getCurrentAdUnitKey().orEmpty())
        }

        override fun onAdShowedFullScreenContent() {
            interstitialAdsListener.onShown(this@TTPBaseInterstitialAdImpl)
            // The listener hears onShown before the showing callback gets the network.
            onWillPresent()
        }
    }

    open fun onWillPresent() {
        // network reads the base class's adNetwork, which configureAd refreshes from the ad's
        // response info.
        showingCallback?.onShow(network)
    }

    open fun dismissAd() {
        // Cleared before onDismiss, so the callback already sees no ad held.
        interstitialAd = null
        showingCallback?.onDismiss()
    }

    /**
     * The callbacks are attached before the ad is stored, so isLoaded turns true only for a
     * configured ad.
     */
    protected fun configureAd(ad: InterstitialAd, key: String) {
        ad.fullScreenContentCallback = fullScreenContentCallback
        // For each paid event, the ILRD record is tagged with the unit it was loaded from. It is
        // reported under the current key, falling back to that unit, and passed to the listener.
        // Then the ROAS postback is sent with the ad's own unit id, and finally the onPaidEvent
        // hook runs.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.adUnitId = key
            reportOnILRD(ilrdData, getCurrentAdUnitKey() ?: key)
            interstitialAdsListener.onAdRevenuePaid(this@TTPBaseInterstitialAdImpl, ilrdData)
            mintegralROASDataPostback(adValue, ad.adUnitId)
            onPaidEvent(adValue, key)
        }
        // Set to true only after both callbacks are attached.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        // Done before the ad is stored and before reportAdLoaded, so network names this ad when
        // the load is reported.
        updateResponseInfoAndNetworkName(ad.responseInfo)
        interstitialAd = ad
    }

    /**
     * Loads the next ad unit once and ends with whether it filled; no key ends with false.
     */
    open suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean = suspendCoroutine { continuation ->
        val key = getNextAdUnitKey()
        // With no key there is no request, and the breadcrumb is left as it was.
        if (key == null) {
            continuation.resume(false)
        } else {
            // Stays false while the request is in flight.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // One id per request ties sendAdRequest to the loaded or failed report that follows.
            val adRequestId = UUID.randomUUID().toString()
            interstitialAdsListener.sendAdRequest(key, adRequestId, null, null)
            // The load is started on the main dispatcher; the continuation resumes from whichever
            // SDK callback fires.
            CoroutineScope(Dispatchers.Main).launch {
                InterstitialAd.load(
                    mAppInfo.activity,
                    key,
                    mRequestHandler.createAdRequestWithExtras(consentData),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            // The order is configure, then report (now with this ad's network),
                            // then notify the caller, and last resume true.
                            configureAd(ad, key)
                            reportAdLoaded(key, network, adRequestId)
                            callbackAdLoadedSuccessfully()
                            continuation.resume(true)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // The caller's success callback is not invoked on failure.
                            reportAdFailedToLoad(key, error.message, true, adRequestId)
                            continuation.resume(false)
                        }
                    }
                )
            }
        }
    }

    override fun loadAd(key: String) {
        // This class loads only through the suspend loadAd, which picks its own key.
        throw UnsupportedOperationException("loadAd(key) is not supported for ${javaClass.simpleName}")
    }

    override fun isLoaded(): Boolean = interstitialAd != null

    /**
     * With no cached ad, nothing is shown and no callback fires.
     */
    open fun show(showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        // interstitialAd is read when the coroutine runs, not when show is called; the callback
        // stays stored even when nothing shows.
        CoroutineScope(Dispatchers.Main).launch {
            interstitialAd?.show(mAppInfo.activity)
        }
    }

    /**
     * A hook that runs last for each paid event and does nothing by default.
     */
    open fun onPaidEvent(adValue: AdValue, key: String) {
    }

    val network: String
        get() = adNetwork

    open fun disable() {
        // Only tells the listener; a held ad is not cleared.
        interstitialAdsListener.disableAd()
    }

    /**
     * This AdMob path supplies no values for these, so all three return null.
     */
    override fun maxNetworkName(): String? = null
    override fun maxAdUnitId(): String? = null
    override fun maxAdFormat(): String? = null
}

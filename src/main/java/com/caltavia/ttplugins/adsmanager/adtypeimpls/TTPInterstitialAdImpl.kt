/*
 * Loads and shows one AdMob interstitial at a time and relays its lifecycle and paid events to a
 * single TTPInterstitialAdListener. loadAd posts the load to the UI thread. On success, the ad
 * gets the shared content callback and paid listener before onLoaded fires, so every later show,
 * click, dismiss and revenue event reaches the listener. A dismissal or a failed show calls
 * resetAd, which makes isLoaded false until the next successful load. Subclasses reuse these
 * callbacks and this listener, and override resetAd so the same callbacks clear their own ad
 * field.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

open class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPAdmobBaseAd(serviceMap), TTPInterstitialAd {

    /**
     * Non-null only between onAdLoaded and the next dismissal or show failure; isLoaded and show
     * both depend on it.
     */
    private var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdListener: TTPInterstitialAdListener? = null
    protected var mAdUnitId: String? = null

    /**
     * Shared with TTPRewardedInterstitialAdImpl, which attaches this same object to its own ad.
     */
    protected val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // This is a virtual call, so in a subclass it clears the subclass's ad field rather
            // than mInterstitialAd.
            resetAd()
            mInterstitialAdListener?.onClosed(this@TTPInterstitialAdImpl)
        }

        /** Called when ad fails to show.  */
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            resetAd()
            mInterstitialAdListener?.onShowFailed(error.message)
        }

        /** Called when an impression is recorded for an ad.  */
        override fun onAdImpression() {
        }

        /** Called when ad is shown.  */
        override fun onAdShowedFullScreenContent() {
            mInterstitialAdListener?.onShown(this@TTPInterstitialAdImpl)
        }

        override fun onAdClicked() {
            mInterstitialAdListener?.onClick(this@TTPInterstitialAdImpl)
        }
    }

    protected open val onPaidEventListener =
        OnPaidEventListener { adValue ->
            val data = createILRDData(adValue)
            mInterstitialAdListener?.onILRDDataReceived(this@TTPInterstitialAdImpl, data)
            mInterstitialAdListener?.onAdRevenuePaid(this@TTPInterstitialAdImpl, data)
            // rewarded interstitials don't send the Mintegral postback
            if (this !is TTPRewardedInterstitialAdImpl) {
                // Falls back to "NA" when loadAd has not stored a key yet.
                mintegralROASDataPostback(adValue, mAdUnitId ?: "NA")
            }
        }

    override fun loadAd(key: String) {
        // Stored before the asynchronous load so that revenue events from this ad can report the
        // unit id.
        mAdUnitId = key
        mAppInfo.getActivity().runOnUiThread {
            InterstitialAd.load(
                mAppInfo.getActivity(),
                key,
                mRequestHandler.createAdRequestWithExtras(consentData),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        updateResponseInfoAndNetworkName(error.responseInfo)
                        mInterstitialAdListener?.onFailedToLoad(this@TTPInterstitialAdImpl, error.message)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        mInterstitialAd = ad
                        // Attached before onLoaded is announced, so a show started from inside
                        // that callback already reports its events.
                        ad.onPaidEventListener = onPaidEventListener
                        ad.fullScreenContentCallback = fullScreenContentCallback
                        updateResponseInfoAndNetworkName(ad.responseInfo)
                        mInterstitialAdListener?.onLoaded(this@TTPInterstitialAdImpl)
                    }
                }
            )
        }
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    override fun isLoaded(): Boolean {
        return mInterstitialAd != null
    }

    override fun show(activity: Activity) {
        mAppInfo.getActivity().runOnUiThread {
            // If nothing is loaded, the call does nothing and no listener is notified.
            mInterstitialAd?.run {
                show(activity)
            }
        }
    }

    open fun resetAd() {
        mInterstitialAd = null
    }

    override fun maxAdUnitId(): String? = null

    override fun maxAdFormat(): String? = null

    override fun maxNetworkName(): String? = null

    override val tag: String get() {
        return "TTPInterstitialAdImpl"
    }
}

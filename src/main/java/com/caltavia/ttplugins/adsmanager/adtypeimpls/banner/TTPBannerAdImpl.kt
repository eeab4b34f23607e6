/*
 * Wraps one AdMob AdView that is built on the first load with a non-empty key, sized to the
 * adaptive banner width and wired to report load results and paid-event data to whichever
 * InternalBannerListener is set when a callback fires. Later loadAd calls reuse that view and its
 * unit id, whatever key they pass, until destroyBanner drops it. destroyBanner clears the
 * reference and the loaded flag at once, then removes and destroys the old view on the UI thread,
 * so the next load builds a fresh view. Load requests, pause/resume and teardown are posted to the
 * activity's UI thread.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/**
 * Implementation of AdMob banner [TTPAdmobBaseAd]
 */
class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap) {
    /**
     * Set true only by onAdLoaded; cleared when a new view is built, on a load failure and on
     * destroy.
     */
    private var loaded = false
    private var adView: AdView? = null
    private var listener: InternalBannerListener? = null

    override val tag: String get() = TAG

    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    /**
     * Returns early if a view already exists, so a different key is ignored until destroyBanner.
     * An empty key reports a failure and leaves adView null, so the request posted by loadAd finds
     * no view to load.
     */
    private fun createAdView(key: String?) {
        if (adView == null) {
            if (key.isNullOrEmpty()) {
                Log.d(TAG, "createBannerAd:: key is null or empty, doing nothing")
                listener?.onAdFailedToLoad("Key empty or null")
                return
            }

            Log.d(TAG, "createBannerAd:: key = $key")
            loaded = false
            adView = AdView(mAppInfo.activity).apply {
                // Set the transparent background
                setBackgroundColor(Color.TRANSPARENT)
            }
            // The size is computed once, at creation, from the window at that moment; a later
            // rotation does not resize this view.
            adView?.adSize = calculateAdaptiveBannerSize()
            /* ILRD */
            adView?.onPaidEventListener = OnPaidEventListener { impressionData: AdValue ->
                /* ILRD */
                val ilrdData = createILRDData(impressionData)
                // Each paid event is tagged with the key captured when the view was built.
                ilrdData.setAdUnitId(key)
                listener?.onILRDDataReceived(ilrdData)
                /* Mintegral */
                mintegralROASDataPostback(impressionData, adView?.adUnitId ?: "")
            }
            adView?.adListener = object : AdListener() {

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=$mAdNetwork")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, "onAdFailedToLoad:: key = ${adView?.adUnitId}")
                    // A failure on a refresh also sets loaded to false, even after an earlier
                    // success.
                    loaded = false
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    listener?.onAdFailedToLoad(adError.message)
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdOpened:adNetwork=$mAdNetwork")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=$mAdNetwork")
                }

                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded:: key = ${adView?.adUnitId}")
                    loaded = true
                    updateResponseInfoAndNetworkName(adView?.responseInfo)
                    listener?.onAdLoaded()
                }

                override fun onAdImpression() {}
            }
            // getKey reads this unit id back, so it stays available after a failed load.
            adView?.adUnitId = key
        } else {
            Log.d(TAG, "createBannerAd:: ad is already created, doing nothing")
        }
    }

    override fun loadAd(key: String?) {
        Log.d(TAG, "loadAd:: key = $key")
        createAdView(key)
        // The view may be created on the caller's thread, but the request itself runs on the UI
        // thread.
        mAppInfo.activity.runOnUiThread {
            adView?.loadAd(mRequestHandler.createAdRequestWithExtras(consentData))
        }
    }


    /**
     * Returns true if loaded.
     * @return true if loaded, false otherwise.
     */
    override fun isLoaded() = loaded


    /**
     * Does nothing if there is no view yet or it was destroyed.
     */
    fun setBannerActive(isActive: Boolean) {
        Log.d(TAG, "setBannerActive:: isActive = $isActive")
        mAppInfo.activity.runOnUiThread {
            if (isActive) {
                adView?.resume()
            } else {
                adView?.pause()
            }
        }
    }

    fun getAdView(): View? {
        return adView
    }

    fun setListener(listener: InternalBannerListener?) {
        Log.d(TAG, "setListener:: listener of class = ${listener?.javaClass?.simpleName ?: "null"}")
        this.listener = listener
    }

    /**
     * Null when no view exists, for example after destroyBanner or after an empty key.
     */
    fun getKey() = adView?.adUnitId

    fun destroyBanner() {
        if (adView == null) {
            Log.d(TAG, "destroyBanner:: no banner to destroy")
        } else {
            Log.d(TAG, "destroyBanner:: with key = ${adView?.adUnitId}")
        }
        // The old view is kept so the posted block can still detach and destroy it after the field
        // is cleared, even if a later load has built a new view.
        val oldAdView = adView
        adView = null
        loaded = false

        mAppInfo.activity.runOnUiThread {
            // Detach the view from its parent before destroying it.
            oldAdView?.parent?.let { parent ->
                if (parent is ViewGroup) parent.removeView(oldAdView)
            }
            oldAdView?.destroy()
        }
    }

    /**
     * Needs no view, so callers can size the container before the first load.
     */
    fun getAdaptiveBannerSize(): Size {
        val adSize = calculateAdaptiveBannerSize()
        return Size(adSize.getWidthInPixels(mAppInfo.activity), adSize.getHeightInPixels(mAppInfo.activity))
    }

    /**
     * The width in dp is the window width minus the left and right navigation bar and cutout
     * insets, divided by density. For example, a 1080 px window with no insets at density 2.625
     * gives 411.43, truncated to 411 dp. AdMob then picks the height for that width in the current
     * orientation.
     */
    private fun calculateAdaptiveBannerSize(): AdSize {
        val windowMetrics = mAppInfo.activity.windowManager.currentWindowMetrics
        val bounds: Rect = windowMetrics.bounds

        val insets = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
        val horizontalInset = insets.left + insets.right
        val adWidth = ((bounds.width() - horizontalInset) / mAppInfo.activity.resources.displayMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity, adWidth)
    }

    companion object {
        private const val TAG = "TTPBannerAdImpl"
    }
}

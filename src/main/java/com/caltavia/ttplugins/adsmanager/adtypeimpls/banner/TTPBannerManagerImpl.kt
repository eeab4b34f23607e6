/*
 * Runs a cycle of banner requests on one current banner and, while a new key is pending, a second
 * banner preloading that key. startRequesting needs a key from setAdKey first. Each loadAd sends a
 * request event, loads the current banner and, when an interval is set, schedules the next loadAd
 * through a coroutine on the IO dispatcher, which keeps the cycle going. A key change during
 * requesting preloads; when the preload loads or fails, swapAds destroys the old banner and
 * promotes the new one. notifyBannerActive pauses the cycle and resumes it with the time left.
 * Most state changes happen under currentBannerLock.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TTPBannerManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val bannerAdsListener: TTPBannerAdsListener
) : TTPBannerManager {

    private val jobScope = CoroutineScope(Dispatchers.IO)
    private val currentBannerLock = Object()
    /**
     * Null means no key: startRequesting refuses to run, and setAdKey stores the first key without
     * preloading.
     */
    private var currentAdKey: String? = null
    /**
     * Replaced only by swapAds; stopRequesting keeps the same object.
     */
    private var currentBanner: TTPBannerAdImpl = TTPBannerAdImpl(serviceMap)
    private var nextBanner: TTPBannerAdImpl? = null
    /**
     * Null means no scheduling, so each load happens only when something calls loadAd. With 0,
     * each load schedules the next with no wait.
     */
    private var requestCycleInSeconds: Int? = null
    private var isRequesting = false
    private var scheduledRequestJob: Job? = null
    /**
     * Both are wall-clock milliseconds, and 0 means not set.
     */
    private var cycleStartMs: Long = 0L
    private var pauseMs: Long = 0L
    private var isBannerActive = true

    /**
     * Reads currentBanner when a callback fires, so reports always name the banner that is current
     * at that time.
     */
    private val currentBannerAdListener = object : InternalBannerListener {
        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG, "onAdFailedToLoad:: message = $message")
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }

        override fun onAdLoaded() {
            Log.d(TAG, "onAdLoaded::")
            bannerAdsListener.onAdLoaded(currentBanner, null)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }
    }

    init {
        currentBanner.setListener(currentBannerAdListener)
    }


    /**
     * Sets the ad unit key.
     * While requesting, a key different from the current one preloads a new banner
     * that replaces the current banner once it loads or fails.
     */
    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            // A preload happens only with an existing, different key while requesting. Otherwise
            // the key is just stored and used by the next loadAd.
            if (currentAdKey != null && currentAdKey != adKey && isRequesting) {
                Log.d(TAG, "setAdKey:: adKey = $adKey, new key is different from old key, creating next banner ad")
                // Muted from here on. The request cycle keeps reloading this banner with the old
                // key, but its results reach no one until a swap or stopRequesting.
                currentBanner.setListener(null)
                // A preload still pending for an earlier key is dropped, so only the latest key swaps in.
                nextBanner?.destroyBanner()
                nextBanner = TTPBannerAdImpl(serviceMap)
                val requestId = UUID.randomUUID().toString()
                nextBanner?.setAdRequestId(requestId)
                // The event uses the new key and the preload's own request id, not the current
                // banner's.
                bannerAdsListener.sendAdRequestEvent(adKey, requestId)
                nextBanner?.setListener(object : InternalBannerListener {
                    override fun onAdFailedToLoad(message: String) {
                        Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                        // The swap comes first, so the report names the promoted banner. A failed
                        // preload is still promoted, without an ad, and its key becomes current.
                        swapAds()
                        bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                    }

                    override fun onAdLoaded() {
                        Log.d(TAG, "nextBannerAd::onAdLoaded::")
                        swapAds()
                        bannerAdsListener.onAdLoaded(currentBanner, null)
                    }

                    override fun onILRDDataReceived(data: TTPILRDData) {
                        Log.d(TAG, "nextBannerAd::onILRDDataReceived:: ignoring while preloading")
                    }
                })
                nextBanner?.loadAd(adKey)
            } else {
                currentAdKey = adKey
            }
        }
    }

    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
        // Takes effect at the next scheduling; a job that is already waiting keeps its delay.
        requestCycleInSeconds = interval
    }

    override fun startRequesting() {
        // A second call loads again at once and restarts the cycle timer.
        if (currentAdKey == null) {
            Log.e(TAG, "startRequesting:: trying to request without a key")
            return
        }
        Log.d(TAG, "startRequesting::")
        isRequesting = true
        loadAd()
    }

    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "stopRequesting::")
            // Both banners are destroyed and the timing is reset. currentBanner stays the same
            // object, reports to bannerAdsListener again, even if a preload had muted it, and builds
            // a new view on the next load.
            nextBanner?.destroyBanner()
            nextBanner = null
            currentBanner.destroyBanner()
            currentBanner.setListener(currentBannerAdListener)
            isRequesting = false
            currentAdKey = null
            scheduledRequestJob?.cancel()
            scheduledRequestJob = null
            cycleStartMs = 0L
            pauseMs = 0L
        }
    }

    override fun getAdaptiveBannerSize(): Size = currentBanner.getAdaptiveBannerSize()

    /**
     * Null before the first load, after stopRequesting, or when the current banner was given an
     * empty key.
     */
    override fun getCurrentAdView(): View? = currentBanner.getAdView()

    /**
     * Notifies that the banner space became active or inactive.
     * Deactivation cancels the scheduled request; reactivation resumes the request cycle
     * with the time that was left when it was paused.
     */
    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(TAG, "notifyBannerActive:: isActive = $isActive")
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)
            if (!isActive) {
                Log.d(TAG, "notifyBannerActive:: banner deactivated, canceling scheduled request")
                pauseMs = System.currentTimeMillis()
                scheduledRequestJob?.cancel()
                scheduledRequestJob = null
            } else if (isRequesting) {
                // Example with a 30 s cycle: it started at 100000 and was paused at 112000, so
                // elapsed is 12000 ms and 18000 ms are scheduled. A pause 35 s into the cycle, or
                // a null interval, gives a remaining time of 0 or less and loads at once. With no
                // recorded pause, elapsed is 0 and the full cycle is scheduled.
                val cycleMs = (requestCycleInSeconds ?: 0) * 1000L
                val elapsed =
                    if (pauseMs > 0L && cycleStartMs > 0L && pauseMs >= cycleStartMs) pauseMs - cycleStartMs else 0L
                val remaining = cycleMs - elapsed
                // Cleared so another activation without a pause in between does not subtract the
                // same elapsed time again.
                pauseMs = 0
                if (remaining > 0L) {
                    Log.d(
                        TAG, "notifyBannerActive:: banner activated and should be requesting, " +
                                "scheduling request with remaining time = $remaining" + "ms"
                    )
                    scheduleLoadAd(remaining)
                } else {
                    Log.d(
                        TAG, "notifyBannerActive:: banner activated and should be requesting, " +
                                "cycle already elapsed during pause, requesting immediately"
                    )
                    loadAd()
                }
            }
        }
    }

    /**
     * Called by startRequesting, by notifyBannerActive and by the scheduled job on an IO thread.
     * Every call uses a fresh request id and the current key.
     */
    internal fun loadAd() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")
            val requestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(requestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, requestId)
            currentBanner.loadAd(currentAdKey)
            // When this runs inside the scheduled job, scheduleLoadAd cancels that same job.
            // Cancellation is cooperative, and nothing here suspends, so the call still finishes.
            scheduleLoadAd()
        }
    }

    /**
     * Not synchronized itself; every caller shown calls it while holding currentBannerLock.
     */
    private fun scheduleLoadAd(delayMs: Long? = null) {
        scheduledRequestJob?.cancel()
        // The earlier job is already cancelled, so the cycle stays stopped until
        // notifyBannerActive(true).
        if (!isBannerActive) {
            Log.d(TAG, "scheduleAdLoad:: banner is deactivated, will not schedule")
            return
        }
        requestCycleInSeconds?.let {
            val nextDelayMs = delayMs ?: (it * 1000L)
            // The moment the cycle started: a wait shorter than the cycle resumes one that had
            // already run. notifyBannerActive measures elapsed time from it on the next pause.
            cycleStartMs = System.currentTimeMillis() - (it * 1000L - nextDelayMs)
            Log.d(TAG, "scheduleAdLoad:: scheduling next load in $nextDelayMs" + "ms")
            scheduledRequestJob = jobScope.launch {
                delay(nextDelayMs)
                loadAd()
            }
        } ?: run {
            Log.d(TAG, "scheduleAdLoad:: request cycle interval is null, will not schedule ad load")
        }
    }

    private fun swapAds() {
        synchronized(currentBannerLock) {
            if (nextBanner != null) {
                Log.d(
                    TAG,
                    "swapAds:: will destroy ad with key = ${currentBanner.getKey()} " +
                            "and replace with ad with key = ${nextBanner?.getKey()}"
                )
                // Becomes null if the promoted banner never built a view.
                currentAdKey = nextBanner?.getKey()
                currentBanner.setListener(null)
                currentBanner.destroyBanner()
                currentBanner = nextBanner!!
                currentBanner.setListener(currentBannerAdListener)
                // The promoted banner loaded without activity notifications, so it is paused or
                // resumed here to match the current state.
                currentBanner.setBannerActive(isBannerActive)
            } else {
                Log.d(TAG, "swapAds:: nextBanner is null, nothing to replace current banner with")
            }
            // Cleared in both branches, so any later call finds nothing to swap.
            nextBanner = null
        }
    }

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }
}

/*
 * Keeps up to two loaded rewarded ads ready and shows them in load order. Loading only begins
 * after startCaching. Each load runs as a coroutine on the main thread. A failed load retries on a
 * Timer with exponential backoff, and a successful one resets the retry count and joins the queue.
 * Showing uses the head of the queue and leaves it in place until dismissal removes it. Dismissal,
 * or a show from an allowed network, can start the next load.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPRewardedVideoManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap, private val rewardedAdsListener: TTPRewardedAdsListener) : TTPRewardedVideoManager {

    private val TAG: String = "TTPRewardedVideoManagerImpl"
    /**
     * The head is the ad that isLoaded, getShownRewardedAd and show all read, and only
     * handleDismissAd removes it.
     */
    internal val rewardedAdQueue = ConcurrentLinkedQueue<TTPRewardedAdImpl>()
    /**
     * While false, cacheNextAd only logs, so no load starts before startCaching.
     */
    private var readyToCache = false
    private var cachingTimer: Timer? = null
    /**
     * Counts failed loads since the last success and sets the backoff delay.
     */
    internal var cachingRetryAttempt = 0
    /**
     * Each new TTPRewardedAdImpl takes the key current at creation, and ads already queued keep
     * theirs.
     */
    private var key: String = ""

    companion object {
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle")
    }

    override fun getKey(): String {
        return key
    }

    override fun getLocation(): String {
        return "default"
    }

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=${key}")
        this.key = key
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        readyToCache = true
        cacheNextAd()
    }

    private fun cacheNextAd(){
        Log.d(TAG, "cacheNextAd: ")
        if (readyToCache){
            // The limit counts ads already queued.
            if (rewardedAdQueue.size >= 2) {
                Log.d(TAG, "cacheNextAd: queue full")
                return
            }
            val ad = TTPRewardedAdImpl(serviceMap, key, rewardedAdsListener)
            // The load result is handled on the main thread even when the Timer thread called
            // cacheNextAd.
            CoroutineScope(Dispatchers.Main).launch {
                val success = ad.loadAd()
                if (!success) {
                    Log.d(TAG, "cacheNextAd: load failed")
                    cacheNextAdWithDelay()
                }else {
                    cachingRetryAttempt = 0
                    rewardedAdQueue.offer(ad)
                    Log.d(TAG, "cacheNextAd: ad loaded and queued")
                }
            }
        } else {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
        }
    }

    internal fun cacheNextAdWithDelay(){
        // Exponential backoff in seconds, the exponent capped at 5
        val delay = 2.0.pow(min(5, ++cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delay}s")
        // Dropping the previous timer keeps a single pending retry.
        cancelCachingTimer()
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // The Timer has done its one task, so its thread ends here.
                    this@apply.cancel()
                    cacheNextAd()
                }
            }, delay * 1000)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.let {
            it.cancel()
            it.purge()
            cachingTimer = null
        }
    }

    /**
     * The location argument is ignored, and the answer comes from the head of the queue alone.
     */
    override fun isLoaded(location: String?): Boolean {
        val adImpl = rewardedAdQueue.peek()
        return adImpl != null && adImpl.isLoaded
    }

    override fun getShownRewardedAd(): TTPAd? {
        return rewardedAdQueue.peek()
    }

    /**
     * Returns the shown ad's network, or an empty string when the queue is empty.
     */
    override fun show(location: String, listener: TTPEarnedRewardListener) : String {
        val adImpl=rewardedAdQueue.peek()
        return if (adImpl == null) {
            Log.d(TAG, "show: no RV to show")
            ""
        } else{
            adImpl.show(listener, object : ShowingCallback {
                override fun onShow(adNetwork: String) {
                    // Only networks in ALLOWED_CACHE_NETWORKS start the next load as soon as the
                    // ad appears, and the others wait for dismissal.
                    if (isNetworkAllowedForCacheOnShow(adNetwork))
                        cacheNextAd()
                }
                override fun onDismiss() {
                    handleDismissAd()
                }
            })
            adImpl.adNetwork
        }
    }

    private fun handleDismissAd(){
        rewardedAdQueue.poll()
        // A new load starts here only when no other ad remains queued behind the dismissed one.
        if (rewardedAdQueue.peek() == null)
            cacheNextAd()
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String) =
        ALLOWED_CACHE_NETWORKS.contains(adNetwork)
}

/*
 * Tests the rewarded video manager, which keeps a queue of cached rewarded ads for its key, shows
 * from it, and retries failed loads with a growing delay. startCaching adds to the queue up to two
 * ads. A show returns the network name and may start the next load at once when the network is
 * listed. Otherwise the next load waits for the queue to empty. The retryDelaySeconds and runRetry
 * helpers read the manager's pending delay and run its retry without waiting in real time.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.os.Bundle
import com.caltavia.ttplugins.adsmanager.RewardedEvents
import com.caltavia.ttplugins.adsmanager.adServices
import com.caltavia.ttplugins.adsmanager.cachingTimer
import com.caltavia.ttplugins.adsmanager.clearStandIns
import com.caltavia.ttplugins.adsmanager.retryDelaySeconds
import com.caltavia.ttplugins.adsmanager.runRetry
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewarded.RewardItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class TTPRewardedVideoManagerImplTest {
    private val events = RewardedEvents()
    private val manager = TTPRewardedVideoManagerImpl(adServices(), events).apply { key = "rv" }

    /**
     * Each load attempt logs one "request" line, so this counts load attempts.
     */
    private fun requests() = events.log.count { it == "request" }

    private fun retryDelaySeconds() = retryDelaySeconds(manager)
    private fun runRetry() = runRetry(manager)

    @After fun clear() {
        // Cancelling the caching timer stops pending retries from running after the test ends.
        cachingTimer(manager)?.cancel()
        clearStandIns()
    }

    @Test fun cachesShowsAndRewardsWithTheNetwork() {
        ResponseInfo.BY_AD_UNIT["rv"] = ResponseInfo("r", "com.google.ads.mediation.admob.AdMobAdapter", null, listOf(), Bundle())
        RewardItem.BY_AD_UNIT["rv"] = RewardItem(10, "gems")
        // Nothing is cached yet, so show returns an empty network name and shows nothing.
        assertEquals("", manager.show("default", events))
        assertFalse(manager.isLoaded(null))
        manager.startCaching(); idleMainLooper()
        val first = manager.shownRewardedAd
        assertTrue(manager.isLoaded(null))
        assertEquals("admob", manager.show("default", events))
        idleMainLooper()
        // "admob" is listed: the next ad is cached on show, and another when the dismissal empties the queue.
        assertEquals(listOf("request", "loaded default", "shown", "ilrd 0.0  UNKNOWN rv", "paid", "reward 10 gems admob",
            "closed", "request", "request", "loaded default", "loaded default"), events.log)
        assertNotSame(first, manager.shownRewardedAd)
        // Two ads are queued, so caching stops there.
        manager.startCaching(); idleMainLooper()
        // Still 3 requests: the third startCaching added no load.
        assertEquals(3, requests())
    }

    @Test fun unlistedNetworkCachesOnlyWhenTheQueueEmpties() {
        manager.startCaching(); idleMainLooper()
        manager.startCaching(); idleMainLooper()
        // The ad shown is the one that was last in the queue when the show happened.
        val second = manager.rewardedAdQueue.last()
        assertEquals("admob-unknown", manager.show("default", events)); idleMainLooper()
        assertSame(second, manager.shownRewardedAd)
        // The network is unlisted, so showing with one ad still queued starts no load. The third
        // request comes only after the second show empties the queue.
        assertEquals(2, requests())
        manager.show("default", events); idleMainLooper()
        assertEquals(3, requests())
    }

    @Test fun failedLoadsRetryWithBackoffAndASuccessResetsIt() {
        LoadAdError.NO_FILL_AD_UNITS.add("rv")
        manager.startCaching(); idleMainLooper()
        // Each step reads the pending delay, then runs the retry, which fails again. The delay
        // doubles from 2 s and stops at 32 s.
        val delays = (1..6).map { retryDelaySeconds().also { runRetry() } }
        assertEquals(listOf(2L, 4, 8, 16, 32, 32), delays)
        LoadAdError.NO_FILL_AD_UNITS.clear()
        // Initial attempt plus six failed retries: 7 requests and 7 failures. This retry succeeds
        // as the 8th request.
        runRetry()
        assertTrue(manager.isLoaded(null))
        LoadAdError.NO_FILL_AD_UNITS.add("rv")
        manager.startCaching(); idleMainLooper()
        // The success reset the backoff, so the failure of this 9th request waits 2 s again. That
        // gives 8 failures, 1 load and 9 requests in all.
        assertEquals(2L, retryDelaySeconds())
        assertEquals(listOf(8, 1, 9), listOf("failed No fill.", "loaded default", "request").map { e -> events.log.count { it == e } })
    }
}

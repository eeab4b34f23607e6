/*
 * Tests the preloading interstitial and rewarded ads, which fill a buffer of the requested size
 * and show ads polled from it. startPreloading(n) loads up to n ads and reports "ready" once, when
 * the buffer first holds an ad. Each show polls an ad, and the buffer refills afterwards. A failed
 * refill is reported only when the buffer is empty. The last two tests run the same steps for both
 * kinds through the Preloading wrapper built by kinds().
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.os.Bundle
import com.caltavia.ttplugins.adsmanager.InterstitialEvents
import com.caltavia.ttplugins.adsmanager.RewardedEvents
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.adsmanager.adServices
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPPreloadingInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPPreloadingRewardedAdImpl
import com.caltavia.ttplugins.adsmanager.clearStandIns
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class TTPPreloadingAdsTest {
    /** A preloading ad of either kind, what its listener heard, and its lines for a load and for a show of unit "u". */
    private class Preloading(val ad: TTPAdmobBaseAd, val log: MutableList<String>, val loaded: String, val shown: List<String>,
                             val start: (Int) -> Unit, val show: () -> Unit, val disable: () -> Unit)

    /**
     * Unit "u" has no AdValue set, so the show logs a 0.0 value with an empty currency (hence the
     * double space) at UNKNOWN precision. The rewarded kind also logs its unit on load, and a
     * reward of 0 with an empty type from network admob-unknown.
     */
    private fun kinds(): List<Preloading> {
        val ilrd = listOf("shown", "ilrd 0.0  UNKNOWN u", "paid")
        val i = InterstitialEvents()
        val inter = TTPPreloadingInterstitialAdImpl(adServices(), "u", i)
        val r = RewardedEvents()
        val rv = TTPPreloadingRewardedAdImpl(adServices(), "u", r)
        return listOf(Preloading(inter, i.log, "loaded", ilrd + "closed", inter::startPreloading, inter::show, inter::disable),
            Preloading(rv, r.log, "loaded u", ilrd + "reward 0  admob-unknown" + "closed", rv::startPreloading, { rv.show(r) }, rv::disable))
    }

    /**
     * Both preloader registries are destroyed so that buffers started in one test don't keep
     * loading into the next.
     */
    @After fun clear() {
        clearStandIns()
        InterstitialAdPreloader.destroyAll()
        RewardedAdPreloader.destroyAll()
    }

    /**
     * Sets the unit's response to report a mediation adapter class and an ad_value extra.
     * AdValue(3, 1_500_000, "USD") is 1.5 USD at precision 3, which shows as PRECISE.
     */
    private fun sellingUnit(key: String) {
        ResponseInfo.BY_AD_UNIT[key] = ResponseInfo("r", "com.google.ads.mediation.vungle.VungleMediationAdapter", null, listOf(),
            Bundle().apply { putDouble("ad_value", 0.002) })
        AdValue.BY_AD_UNIT[key] = AdValue(3, 1_500_000, "USD")
    }

    @Test fun preloadingInterstitialReadiesOnceAndShowsPolledAds() {
        sellingUnit("int")
        val events = InterstitialEvents()
        val ad = TTPPreloadingInterstitialAdImpl(adServices(), "int", events)
        // A buffer of 2 loads twice, each load followed by a revenue line, but "ready" comes only
        // after the first.
        ad.startPreloading(2); idleMainLooper()
        assertEquals(listOf("loaded", "revenue", "ready", "loaded", "revenue"), events.log)
        events.log.clear()
        ad.show(); idleMainLooper()
        // The polled ad is shown, then the buffer fills again without a second "ready".
        assertEquals(listOf("shown", "ilrd 1.5 USD PRECISE int", "paid", "closed", "loaded", "revenue"), events.log)
        // The revenue manager's TRACKED list holds one entry after the single show, although three
        // ads were loaded.
        assertEquals(1, MBridgeRevenueManager.TRACKED.size)
    }

    @Test fun preloadingRewardedReadiesOnceAndShowsPolledAdsWithTheReward() {
        sellingUnit("rv")
        RewardItem.BY_AD_UNIT["rv"] = RewardItem(5, "coins")
        val events = RewardedEvents()
        val ad = TTPPreloadingRewardedAdImpl(adServices(), "rv", events)
        ad.startPreloading(1); idleMainLooper()
        assertEquals(listOf("loaded rv", "revenue", "ready"), events.log)
        events.log.clear()
        ad.show(events); idleMainLooper()
        // The reward line names network admob-vungle, taken from the adapter class that
        // sellingUnit set.
        assertEquals(listOf("shown", "ilrd 1.5 USD PRECISE rv", "paid", "reward 5 coins admob-vungle", "closed",
            "loaded rv", "revenue"), events.log)
        assertEquals(1, MBridgeRevenueManager.TRACKED.size)
    }

    /**
     * With no fill set, the first show leaves one buffered ad, so its failed refill stays silent.
     * The second show empties the buffer, and only then are "failed No fill." and "not ready"
     * logged. A later start readies again.
     */
    @Test fun aFailedRefillIsReportedOnlyWhenNoAdIsLeftAndReadinessStartsAgain() = kinds().forEach { p ->
        p.start(2); idleMainLooper()
        assertEquals(listOf(p.loaded, "ready", p.loaded), p.log)
        LoadAdError.NO_FILL_AD_UNITS.add("u")
        p.log.clear()
        p.show(); idleMainLooper()
        assertEquals(p.shown, p.log)
        p.log.clear()
        p.show(); idleMainLooper()
        assertEquals(p.shown + "failed No fill." + "not ready", p.log)
        LoadAdError.NO_FILL_AD_UNITS.clear()
        p.log.clear()
        p.start(1); idleMainLooper()
        assertEquals(listOf(p.loaded, "ready"), p.log)
    }

    /**
     * Show on an empty buffer logs nothing. disable() right after start, before the looper runs,
     * lets no load through, so "disabled" is the only line and isLoaded stays false.
     */
    @Test fun showWithNothingBufferedShowsNothingAndDisableStopsPreloading() = kinds().forEach { p ->
        p.show(); idleMainLooper()
        p.start(1)
        p.disable(); idleMainLooper()
        p.show(); idleMainLooper()
        assertEquals(listOf("disabled"), p.log)
        assertFalse(p.ad.isLoaded)
    }
}

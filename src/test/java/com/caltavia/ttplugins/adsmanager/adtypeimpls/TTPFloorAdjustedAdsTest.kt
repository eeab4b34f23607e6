/*
 * Tests the floor-adjusted interstitial and rewarded ads against a coordinator that offers units
 * a, b and c in turn. Each ad gets its own History and its own coordinator() deque, so both ads
 * log the same row ids and the same units. The History and the listeners built by detailed() write
 * into the events' log. Each test compares that log, line by line, with the expected sequence of
 * request rows, listener reports, readiness and show callbacks. The first test covers a load that
 * succeeds on the second unit, then a show. The second covers every unit failing.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import com.caltavia.ttplugins.adsmanager.InterstitialEvents
import com.caltavia.ttplugins.adsmanager.RewardedEvents
import com.caltavia.ttplugins.adsmanager.adServices
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPFloorAdjustedInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback as InterstitialShowing
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback as RewardedShowing
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPFloorAdjustedRewardedAdImpl
import com.caltavia.ttplugins.adsmanager.clearStandIns
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

// The host's side of the floor-adjusted and dynamic ads in tests: its request history and the
// listeners' reports, with the unit, whether it was the last, and the CPMs.

class History(private val log: MutableList<String>) : TTPAdHistoryCollector {
    /**
     * Request-row counter per History, starting at 0, so the first request of each ad gets row 1.
     */
    private var rows = 0L
    /**
     * Returns the incremented count as the row id that trackAdResponse later receives. In the
     * expected "row 1 a 2.0 1.0", the second argument carries the coordinator's calculatedCPM and
     * cpm carries its adUnitCPM, which is half of it.
     */
    override fun trackAdRequest(adType: TTPAdType, adProvider: Double?, cpm: Double?, adUnit: String) =
        (++rows).also { log += "row $it $adUnit $adProvider $cpm" }
    /**
     * Logs the response against the id that trackAdRequest returned, which ties the fill or
     * failure to its request row.
     */
    override fun trackAdResponse(id: Long, isSuccess: Boolean, revenue: Double?, network: String?) {
        log += "row $id ${if (isSuccess) "filled" else "failed"} $revenue $network"
    }
    override fun trackSentinelData(adType: TTPAdType, adUnit: String?) { log += "sentinel $adType $adUnit" }
}

/**
 * Delegates everything to events but replaces the two load callbacks, so the log shows the network
 * or unit key, whether the failure was the last one, and both CPM values. For example, "failed a
 * last=false 2.0 1.0".
 */
fun detailed(events: InterstitialEvents) = object : TTPInterstitialAdListener by events {
    override fun onLoaded(ad: TTPAd, revenue: Double?, network: String?, fromCache: Boolean, clientData: Double?, cpm: Double?) {
        events.log += "loaded $network $clientData $cpm"
    }
    override fun onFailedToLoad(ad: TTPAd, error: String, key: String?, isFailedToLoadAll: Boolean, clientData: Double?, cpm: Double?) {
        events.log += "failed $key last=$isFailedToLoadAll $clientData $cpm"
    }
}

/**
 * Rewarded counterpart of the interstitial detailed(). Here the log carries location instead of
 * network.
 */
fun detailed(events: RewardedEvents) = object : TTPRewardedAdsListener by events {
    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String, fromCache: Boolean, clientData: Double?, cpm: Double?) {
        events.log += "loaded $location $clientData $cpm"
    }
    override fun onFailedToLoad(ad: TTPAd, error: String, location: String?, isFailedToLoadAll: Boolean, fromCache: Boolean,
        clientData: Double?, cpm: Double?) { events.log += "failed $location last=$isFailedToLoadAll $clientData $cpm" }
}

/** Both kinds' show callbacks, written down in the log. */
class Showing(private val log: MutableList<String>) : InterstitialShowing, RewardedShowing {
    /**
     * Logs the network name that the ad reports when it is shown.
     */
    override fun onShow(network: String) { log += "on show $network" }
    override fun onDismiss() { log += "on dismiss" }
}

/**
 * Robolectric supplies the main looper that run() and the show assertions idle.
 */
@RunWith(RobolectricTestRunner::class)
class TTPFloorAdjustedAdsTest {
    @After fun clear() = clearStandIns()

    /** The coordinator hands out ad units a (no fill), b, c in this order, then none. */
    private fun coordinator() = ArrayDeque(listOf("a" to 2.0, "b" to 3.0, "c" to 4.0)).let { units ->
        TTPFloorAdjustedCoordinator { answer ->
            answer(units.removeFirstOrNull()?.let { (key, cpm) -> JSONObject().put("adUnit", key).put("calculatedCPM", cpm).put("adUnitCPM", cpm / 2) })
        }
    }

    /**
     * Starts load on the main dispatcher, then idles the main looper, so the coroutine and
     * everything it posts to the main thread run before returning. The result stays null if load
     * is still suspended once the looper is idle.
     */
    private fun run(load: suspend () -> Boolean): Boolean? {
        var result: Boolean? = null
        CoroutineScope(Dispatchers.Main).launch { result = load() }
        idleMainLooper()
        return result
    }

    /**
     * Expected load log: unit a is requested as row 1, fails and is reported with last=false. Unit
     * b (3.0, 1.5) is requested as row 2, loads and makes the ad ready.
     */
    private val tried = listOf("row 1 a 2.0 1.0", "request", "row 1 failed null null", "failed a last=false 2.0 1.0",
        "row 2 b 3.0 1.5", "request", "loaded b 3.0 1.5", "ready")
    /**
     * Expected show log. AdValue(1, 2_500_000, "USD") is 2.5 USD from micros, at precision 1,
     * ESTIMATED. Row 2's response records 2500.0, a thousand times that value, with network
     * admob-unknown.
     */
    private val shown = listOf("shown", "ilrd 2.5 USD ESTIMATED b", "paid", "row 2 filled 2500.0 admob-unknown", "on show admob-unknown")

    /**
     * Each ad stops at the first unit that fills, and the revenue it earns when shown is tracked
     * against that unit's request row.
     */
    @Test fun floorAdjustedAdsLoadTheFirstUnitThatFillsAndTrackItsRevenue() {
        LoadAdError.NO_FILL_AD_UNITS.add("a")
        AdValue.BY_AD_UNIT["b"] = AdValue(1, 2_500_000, "USD")
        val inter = InterstitialEvents()
        val rv = RewardedEvents()
        val interAd = TTPFloorAdjustedInterstitialAdImpl(adServices(), History(inter.log), coordinator(), detailed(inter))
        val rvAd = TTPFloorAdjustedRewardedAdImpl(adServices(), History(rv.log), coordinator(), detailed(rv))
        var filled = 0
        // filled is counted in each loadAd callback, so two successful loads leave it at 2.
        assertEquals(listOf(true, true), listOf(run { interAd.loadAd { filled++ } }, run { rvAd.loadAd { filled++ } }))
        assertEquals(listOf(tried, tried, 2), listOf(inter.log.toList(), rv.log.toList(), filled))
        interAd.show(Showing(inter.log))
        // The rewarded show also takes the events object, whose log gets the "reward" line before
        // the dismissal.
        rvAd.show(rv, Showing(rv.log))
        idleMainLooper()
        assertEquals(tried + shown + listOf("on dismiss", "closed"), inter.log)
        assertEquals(tried + shown + listOf("reward 0  admob-unknown", "on dismiss", "closed"), rv.log)
    }

    /**
     * Once the coordinator has no unit left, the load is tracked as a sentinel with a null unit
     * and returns false.
     */
    @Test fun anExhaustedCoordinatorTracksASentinelAndEndsTheLoadWithFalse() {
        LoadAdError.NO_FILL_AD_UNITS.addAll(listOf("a", "b", "c"))
        // " abc"[n] maps 1, 2, 3 to a, b, c (index 0 is padding). n + 1.0 gives 2.0, 3.0, 4.0, the
        // coordinator's CPMs, and cpm / 2 their adUnitCPM. Only the third failure is marked
        // last=true, because the coordinator answers null after c.
        val failed = (1..3).flatMap { n -> val (key, cpm) = " abc"[n] to n + 1.0
            listOf("row $n $key $cpm ${cpm / 2}", "request", "row $n failed null null", "failed $key last=${n == 3} $cpm ${cpm / 2}") }
        val events = InterstitialEvents()
        val inter = TTPFloorAdjustedInterstitialAdImpl(adServices(), History(events.log), coordinator(), detailed(events))
        assertEquals(false, run { inter.loadAd { } })
        assertEquals(failed + listOf("sentinel INTERSTITIALS null", "not ready"), events.log)
        val rvEvents = RewardedEvents()
        val rewarded = TTPFloorAdjustedRewardedAdImpl(adServices(), History(rvEvents.log), coordinator(), detailed(rvEvents))
        assertEquals(false, run { rewarded.loadAd { } })
        assertEquals(failed + listOf("sentinel REWARDED_ADS null", "not ready"), rvEvents.log)
    }
}

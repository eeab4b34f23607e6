/*
 * Robolectric tests of the dynamic interstitial and rewarded units, in their floor and no-floor
 * forms, all on key "k". Each builder wraps the default requester so that every load logs "load k
 * at <floor>". A builder gives the unit a scripted floor coordinator only when floors are passed,
 * and sends the delegate, history, showing and listener callbacks into one shared log that tests
 * compare line by line. Failures come from the no-fill table, and the AdTestSupport retry hooks
 * fire the backoff timer without real waiting.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.os.Bundle
import com.caltavia.ttplugins.adsmanager.InterstitialEvents
import com.caltavia.ttplugins.adsmanager.RewardedEvents
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.adsmanager.adServices
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialFloorUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialNoFloorUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialUnitDelegate
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPInterstitialAdRequester
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedFloorUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedNoFloorUnitImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedUnitDelegate
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPRewardedAdRequester
import com.caltavia.ttplugins.adsmanager.cachingTimer
import com.caltavia.ttplugins.adsmanager.clearStandIns
import com.caltavia.ttplugins.adsmanager.retryDelaySeconds
import com.caltavia.ttplugins.adsmanager.runRetry
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class TTPDynamicAdUnitsTest {
    /**
     * A single delegate serves both unit kinds; for failures it logs only the message, and for
     * readiness only the network.
     */
    private class Delegate(val log: MutableList<String>) : TTPDynamicInterstitialUnitDelegate, TTPDynamicRewardedUnitDelegate {
        override fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String) { log += "unit ready $network" }
        override fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String) { log += "unit ready $network" }
        override fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnitImpl, error: String, network: String) { log += "unit failed $error" }
        override fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String) { log += "unit failed $error" }
    }

    /** A dynamic unit "k" of either kind, with everything its host hears in one log. */
    private class DynUnit(val ad: TTPAdmobBaseAd, val log: MutableList<String>, val type: String,
        val startCaching: () -> Unit, private val showing: () -> Unit, val disable: () -> Unit) {
        /**
         * Each action is followed by idleMainLooper, so loads and callbacks posted to the main
         * looper finish before the log is read.
         */
        fun start() { startCaching(); idleMainLooper() }
        fun show() { showing(); idleMainLooper() }
    }

    /**
     * One service map with no added services, shared by every unit a test builds.
     */
    private val services = adServices()
    private val units = mutableListOf<DynUnit>()

    private fun interstitial(floors: List<Double?>?): DynUnit {
        val events = InterstitialEvents()
        val log = events.log
        // Logs the key and floor of each request, then hands off to the default requester, so the
        // no-fill table decides the outcome.
        val loads = TTPInterstitialAdRequester { activity, key, consent, floor, callback ->
            log += "load $key at $floor"; TTPInterstitialAdRequester.DEFAULT.load(activity, key, consent, floor, callback) }
        // A coordinator exists only when floors are given; the unit is then the floor kind with
        // history, and otherwise the no-floor kind, which takes neither.
        val unit = coordinator(log, floors)?.let { TTPDynamicInterstitialFloorUnitImpl(services, "k", detailed(events), Delegate(log), History(log), it, loads) }
            ?: TTPDynamicInterstitialNoFloorUnitImpl(services, "k", detailed(events), Delegate(log), loads)
        // Wraps the unit's calls as lambdas so both kinds are driven alike; an interstitial shows
        // with only the showing callback.
        return DynUnit(unit, log, "INTERSTITIALS", unit::startCaching, { unit.show(Showing(log)) }, unit::disable).also { units += it }
    }

    private fun rewarded(floors: List<Double?>?): DynUnit {
        val events = RewardedEvents()
        val log = events.log
        val loads = TTPRewardedAdRequester { activity, key, consent, floor, callback ->
            log += "load $key at $floor"; TTPRewardedAdRequester.DEFAULT.load(activity, key, consent, floor, callback) }
        val unit = coordinator(log, floors)?.let { TTPDynamicRewardedFloorUnitImpl(services, "k", detailed(events), Delegate(log), History(log), it, loads) }
            ?: TTPDynamicRewardedNoFloorUnitImpl(services, "k", detailed(events), Delegate(log), loads)
        // The rewarded unit also receives the events object as its show listener.
        return DynUnit(unit, log, "REWARDED_ADS", unit::startCaching, { unit.show(events, Showing(log)) }, unit::disable).also { units += it }
    }

    /** With floors, a floor unit's coordinator: it answers them in order and then no more. */
    private fun coordinator(log: MutableList<String>, floors: List<Double?>?) = floors?.let { ArrayDeque(it) }?.let { answers ->
        TTPDynamicModeCoordinator { unit, answer -> log += "floor? $unit"; if (answers.isNotEmpty()) answer(answers.removeFirst()) }
    }

    /**
     * Each test runs the same checks on an interstitial and then on a rewarded unit.
     */
    private fun both(floors: List<Double?>? = null) = listOf(interstitial(floors), rewarded(floors))

    /**
     * Reads TTPErrorCenter's private count map by reflection; a code that was never recorded
     * counts as 0.
     */
    private fun showErrors() = (TTPErrorCenter::class.java.getDeclaredField("mCounts").apply { isAccessible = true }
        .get(TTPErrorCenter.sharedInstance()) as Map<*, *>)[TTPErrorCode.Monetization_Inter_Show] as Int? ?: 0

    @After fun clear() {
        // Cancels any pending retry so it cannot fire into a later test; cachingTimer can be null
        // after disable.
        units.forEach { cachingTimer(it.ad)?.cancel() }
        clearStandIns()
    }

    @Test fun floorUnitsCacheAtTheCoordinatorsFloorAndShowTheirAdOnce() {
        // Response "k" names the AdMob adapter, which gives the network "admob", and carries an
        // ad_value of 0.002.
        ResponseInfo.BY_AD_UNIT["k"] = ResponseInfo("r", "com.google.ads.mediation.admob.AdMobAdapter", null, listOf(),
            Bundle().apply { putDouble("ad_value", 0.002) })
        for (unit in both(listOf(1.5))) {
            unit.start()
            assertTrue(unit.ad.isLoaded)
            unit.show()
            val errors = showErrors()
            // reward.size is 1 only for rewarded, so 1 - reward.size expects one more show error
            // for the interstitial and none for rewarded.
            unit.show()
            val reward = if (unit.type == "REWARDED_ADS") listOf("reward 0  admob") else listOf()
            // Traced order: the unit asks for a floor, history opens row 1 at 1.5, and the request
            // goes out at that floor. The row is then filled with revenue 0.002 × 1000 = 2.0 and
            // network admob, before load, revenue and readiness reach host and delegate.
            assertEquals(listOf("floor? k", "row 1 k null 1.5", "request", "load k at 1.5", "row 1 filled 2.0 admob", "loaded k null 1.5", "revenue",
                "unit ready admob", "shown", "on show admob", "ilrd 0.0  UNKNOWN k", "paid") + reward + listOf("on dismiss", "closed"),
                unit.log)
            // A second show finds no ad; an interstitial records a show error.
            assertEquals(errors + (1 - reward.size), showErrors())
        }
    }

    @Test fun aFailedFloorUnitTellsTheDelegateAndAsksForAFloorAgainAtOnce() {
        LoadAdError.NO_FILL_AD_UNITS.add("k")
        // Two floors are scripted; once both are used up, the coordinator gives no further answer.
        for (unit in both(listOf(1.5, 2.0))) {
            unit.start()
            // Each try closes its row with no revenue or network and tells the delegate, and the
            // unit asks again at once; the third ask gets no answer, so the log ends there.
            val tries = listOf(1.5, 2.0).withIndex().flatMap { (i, floor) ->
                listOf("floor? k", "row ${i + 1} k null $floor", "request", "load k at $floor", "row ${i + 1} failed null null", "unit failed No fill.") }
            assertEquals(tries + "floor? k", unit.log)
            // A failed floor unit schedules no backoff timer.
            assertNull(cachingTimer(unit.ad))
        }
    }

    @Test fun withoutAFloorTheUnitTracksASentinelAndRetriesAtZeroAfterBackoff() {
        // [null] makes a floor unit whose coordinator answers null once.
        for (unit in both(listOf(null))) {
            LoadAdError.NO_FILL_AD_UNITS.add("k")
            unit.start()
            // Reads the first delay, fires that retry, and reads the next delay: 2 s, then 4 s.
            val delays = listOf(retryDelaySeconds(unit.ad)).also { runRetry(unit.ad) } + retryDelaySeconds(unit.ad)
            LoadAdError.NO_FILL_AD_UNITS.clear()
            // With a null floor, the unit records one sentinel and then loads at 0.0 on its own
            // backoff without asking the coordinator again; the row numbers count up per request.
            runRetry(unit.ad)
            assertEquals(listOf(2L, 4L), delays)
            // No ad value in the response gives a NaN revenue.
            assertEquals(listOf("floor? k", "sentinel ${unit.type} k", "row 1 k null 0.0", "request", "load k at 0.0", "row 1 failed null null",
                "unit failed No fill.", "row 2 k null 0.0", "request", "load k at 0.0", "row 2 filled NaN admob-unknown", "loaded k null 0.0",
                "unit ready admob-unknown"), unit.log)
        }
    }

    @Test fun noFloorUnitsBackOffFrom2sDoublingTo64sAndASuccessResetsIt() {
        for (unit in both()) {
            LoadAdError.NO_FILL_AD_UNITS.add("k")
            unit.start()
            // Seven failures in a row: the delays double from 2 s and stop at 64, so the seventh
            // is still 64.
            val delays = (1..7).map { retryDelaySeconds(unit.ad).also { runRetry(unit.ad) } }
            assertEquals(listOf(2L, 4, 8, 16, 32, 64, 64), delays)
            LoadAdError.NO_FILL_AD_UNITS.clear()
            // The eighth retry runs with no-fill cleared and succeeds.
            runRetry(unit.ad)
            LoadAdError.NO_FILL_AD_UNITS.add("k")
            // A new failure after that success starts the backoff over at 2 s.
            unit.start()
            assertEquals(2L, retryDelaySeconds(unit.ad))
            // Count: the first start fails, seven retries fail, one retry succeeds and the last
            // start fails, giving 9 failures, 1 ready and 10 requests.
            assertEquals(listOf(9, 1, 10), listOf("unit failed No fill.", "unit ready admob-unknown", "request").map { e -> unit.log.count { it == e } })
            // No-floor units keep no history, so no row lines appear.
            assertFalse(unit.log.any { it.startsWith("row") })
            // Disabling cancels the pending retry before the next unit runs.
            unit.disable()
        }
    }

    @Test fun disableDropsTheAdAndThePendingRetryAndIgnoresLateLoads() {
        for (unit in both()) {
            unit.start()
            // A second startCaching sends a request whose result arrives only after disable;
            // neither that result nor the later show adds any log line.
            unit.startCaching()
            unit.disable()
            idleMainLooper()
            assertFalse(unit.ad.isLoaded)
            unit.show()
            assertEquals(listOf("request", "load k at null", "loaded k null null", "unit ready admob-unknown", "request", "load k at null"), unit.log)
        }
        // With every load failing, start leaves a retry timer; disable removes it, so cachingTimer
        // reads null.
        LoadAdError.NO_FILL_AD_UNITS.add("k")
        for (unit in both()) {
            unit.start()
            assertNotNull(cachingTimer(unit.ad))
            unit.disable()
            assertNull(cachingTimer(unit.ad))
        }
    }
}

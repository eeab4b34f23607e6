/*
 * Tests the banner manager: keyed loading, listener reports, the timed request cycle, pause and
 * activation, key swaps and the adaptive size. The manager requests a banner for its ad key when
 * started. It sends each request id to the listener, then reports the outcome of the ad carrying
 * that id. With a cycle interval set, it schedules the next load on IO threads in real time. That
 * is why some tests sleep and poll, and why the log and ids lists are synchronized. currentAdView
 * is the AdView being shown, which a new key's preload replaces.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Size
import android.widget.FrameLayout
import com.caltavia.ttplugins.adsmanager.adServices
import com.caltavia.ttplugins.adsmanager.clearStandIns
import com.caltavia.ttplugins.adsmanager.hostActivity
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class TTPBannerManagerImplTest {
    // Scheduled loads run on IO threads in real time, so the log and the ids take calls from there too.
    private val log = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Request ids in the order sent. Tests compare them with reported so that each outcome is
     * matched to its own request.
     */
    private val ids = Collections.synchronizedList(mutableListOf<String>())
    private val reported = mutableListOf<String>()
    private val manager = TTPBannerManagerImpl(adServices(), object : TTPBannerAdsListener {
        override fun sendAdRequestEvent(key: String?, adRequestId: String) { ids += adRequestId; log += "request $key" }
        override fun onAdLoaded(ad: TTPAd, revenue: Double?) { reported += ad.adRequestId; log += "loaded" }
        override fun onAdFailedToLoad(ad: TTPAd, error: String) { reported += ad.adRequestId; log += "failed $error" }
        override fun onILRDData(ad: TTPAd, data: TTPILRDData) { log += "ilrd ${data.revenue} ${data.adUnitId}" }
    })

    /**
     * Casts to the AdView type that these tests inspect for its unit id, pause state and size.
     */
    private fun view() = manager.currentAdView as AdView?

    /** Runs the main looper until there have been [n] requests, and gives the milliseconds it took. */
    private fun awaitRequests(n: Int): Long {
        // Polls for up to 3000 ms in 10 ms steps, idling the looper so that callbacks from the
        // IO-thread loads are delivered. It then asserts the exact count, so an extra request also
        // fails the test.
        val start = System.currentTimeMillis()
        while (ids.size < n && System.currentTimeMillis() - start < 3000) { idleMainLooper(); Thread.sleep(10) }
        idleMainLooper()
        assertEquals(n, ids.size)
        return System.currentTimeMillis() - start
    }

    @After fun clear() {
        // Stopping first cancels any scheduled cycle before the next test runs.
        manager.stopRequesting()
        clearStandIns()
    }

    @Test fun loadsTheKeyedBannerAndReportsItsEvents() {
        // 2_000_000 micros is 2.0, the value the ilrd line reports.
        AdValue.BY_AD_UNIT["a"] = AdValue(3, 2_000_000, "USD")
        manager.setAdKey("a")
        manager.startRequesting(); idleMainLooper()
        assertEquals(listOf("request a", "loaded", "ilrd 2.0 a"), log)
        assertEquals(ids, reported)
    }

    @Test fun loadsNeedAKeyAndFailuresReachTheListener() {
        // With no key set, starting sends no request at all.
        manager.startRequesting(); idleMainLooper()
        assertTrue(log.isEmpty())
        LoadAdError.NO_FILL_AD_UNITS.add("none")
        manager.setAdKey("none")
        manager.startRequesting(); idleMainLooper()
        // Without a cycle, activating loads at once, with a fresh request id.
        manager.notifyBannerActive(false)
        manager.notifyBannerActive(true); idleMainLooper()
        assertNotEquals(ids[0], ids[1])
        assertEquals(ids, reported)
        manager.stopRequesting()
        // An empty key still sends a request event, with an empty key, and then fails with "Key
        // empty or null".
        manager.setAdKey("")
        manager.startRequesting(); idleMainLooper()
        assertEquals(listOf("request none", "failed No fill.", "request none", "failed No fill.", "request ",
            "failed Key empty or null"), log)
    }

    @Test fun reloadsAfterTheCycle() {
        // The interval is in seconds, as the ≥950 ms wait for the second request shows; the 50 ms
        // margin is for timer slack.
        manager.setRequestCycleInterval(1)
        manager.setAdKey("a")
        manager.startRequesting()
        assertTrue(awaitRequests(2) >= 950)
        assertEquals(listOf("request a", "loaded", "ilrd 0.0 a", "request a", "loaded", "ilrd 0.0 a"), log)
    }

    /**
     * The load starts at 0 ms and is paused at about 400 ms. At about 1300 ms the cycle is over,
     * but no second request has been made. Activating then loads at once. A pause and activation
     * 400 ms into the next cycle make no request, and the third request comes after the remaining
     * time, under 900 ms later.
     */
    @Test fun pauseCancelsTheLoadAndActivationWaitsWhatWasLeft() {
        manager.setRequestCycleInterval(1)
        manager.setAdKey("a")
        manager.startRequesting(); idleMainLooper()
        Thread.sleep(400)
        manager.notifyBannerActive(false); idleMainLooper()
        assertTrue(view()!!.isPaused)
        Thread.sleep(900)
        assertEquals(1, ids.size)
        // A pause notice after the cycle's end leaves no time: activating loads at once.
        manager.notifyBannerActive(false)
        manager.notifyBannerActive(true); idleMainLooper()
        assertEquals(2, ids.size)
        assertFalse(view()!!.isPaused)
        Thread.sleep(400)
        manager.notifyBannerActive(false)
        manager.notifyBannerActive(true)
        assertEquals(2, ids.size)
        assertTrue(awaitRequests(3) < 900)
    }

    @Test fun aNewKeyPreloadsAndSwapsInKeepingThePause() {
        LoadAdError.NO_FILL_AD_UNITS.add("none")
        manager.setAdKey("a")
        manager.startRequesting(); idleMainLooper()
        val first = view()
        // Setting the same key again doesn't reload: the log shows only one "request a" before b.
        manager.setAdKey("a")
        manager.notifyBannerActive(false)
        manager.setAdKey("b")
        // The old view stays current until the new key's banner has loaded on the looper. It is
        // then swapped in, still paused.
        assertSame(first, view())
        idleMainLooper()
        assertEquals(listOf("b", true), listOf(view()!!.adUnitId, view()!!.isPaused))
        // Without a cycle, activating reloads at once.
        manager.notifyBannerActive(true); idleMainLooper()
        manager.setAdKey("none"); idleMainLooper()
        // The "none" view replaces the old one even though its load fails with no fill.
        assertEquals(listOf("none", false), listOf(view()!!.adUnitId, view()!!.isPaused))
        assertEquals(listOf("request a", "loaded", "ilrd 0.0 a", "request b", "loaded", "ilrd 0.0 b", "request b",
            "loaded", "ilrd 0.0 b", "request none", "failed No fill."), log)
        assertEquals(ids, reported)
        // Stopping while a banner preloads destroys both: the preload reports nothing.
        val parent = FrameLayout(hostActivity()).apply { addView(view()) }
        manager.setAdKey("c")
        manager.stopRequesting(); idleMainLooper()
        assertEquals(0, parent.childCount)
        assertNull(view())
        manager.startRequesting(); idleMainLooper()
        // A new start reports its banner's events, and a second new key drops the first one's preload.
        manager.setAdKey("d")
        manager.startRequesting(); idleMainLooper()
        manager.setAdKey("e")
        manager.setAdKey("f"); idleMainLooper()
        // The first 11 entries are the ones asserted above. "request e" has no result, because the
        // key f replaced e's preload before it loaded.
        assertEquals(listOf("request c", "request d", "loaded", "ilrd 0.0 d", "request e", "request f", "loaded",
            "ilrd 0.0 f"), log.drop(11))
        assertEquals("f", view()!!.adUnitId)
    }

    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    @Test fun givesTheAdaptiveSizeInPixelsAndTheBannersView() {
        // At w400dp and xhdpi (density 2), the width is 400 × 2 = 800 px; 100 px is 50 dp.
        assertEquals(Size(800, 100), manager.adaptiveBannerSize)
        assertNull(manager.currentAdView)
        manager.setAdKey("a")
        manager.startRequesting()
        // The AdView exists right after startRequesting, before the looper runs, already sized to
        // the 800 px width.
        assertEquals(listOf("a", 800), listOf(view()!!.adUnitId, view()!!.adSize.getWidthInPixels(hostActivity())))
    }
}

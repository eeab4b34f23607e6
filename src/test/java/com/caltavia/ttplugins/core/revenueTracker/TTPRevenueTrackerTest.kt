/*
 * Drives the RevenueTracker service obtained through TTPServiceManager setup, recording the
 * user-property maps and event names sent to a fake Analytics. Each start() builds a new manager
 * on the same lazily created activity, so data kept through TTPLocalStorage outlives it, and a
 * second start acts as an app restart. The tests cover per-ad-type show and revenue totals,
 * recovery from stored data that will not parse, cumulative ARPU events from ad plus IAP revenue,
 * and the install-age windows chosen by attrWindow.
 */
package com.caltavia.ttplugins.core.revenueTracker

import android.app.Activity
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TTPRevenueTrackerTest {
    /**
     * Each setUserProperties call is appended in order, so the assertions check both content and
     * sequence.
     */
    private val properties = mutableListOf<Map<String, String>>()
    private val events = mutableListOf<String>()
    private val analytics = object : Analytics {
        override fun setUserProperties(userProperties: Map<String, String>) { properties.add(userProperties) }
        override fun logEvent(targets: Long, eventName: String, params: JSONObject?, option1: Boolean, option2: Boolean) { events.add(eventName) }
        // The six-argument overload fails the test if called, so the tracker must log through the
        // five-argument one.
        override fun logEvent(targets: Long, eventName: String, params: JSONObject?, o1: Boolean, o2: Boolean, o3: Boolean) = fail()
    }
    /**
     * Lazy, so every start() within a test shares one activity and therefore one local storage.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).create().get() }

    /** The host's part: make the start on the app installed [installedAgo] ago, register Analytics if [withAnalytics], call setup(). */
    private fun start(window: String? = null, installedAgo: Duration = Duration.ofHours(1), withAnalytics: Boolean = true): RevenueTracker {
        // Sets the install time on the shadow package info to now minus installedAgo, which is
        // what the ARPU windows are counted from.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).firstInstallTime =
            System.currentTimeMillis() - installedAgo.toMillis()
        // putOpt with a null window leaves attrWindow out entirely, which covers the case where no
        // window is configured.
        val manager = TTPServiceManager(activity, JSONObject().put("additionalConfig", JSONObject().putOpt("attrWindow", window)))
        if (withAnalytics) manager.registerService(Analytics::class.java, analytics)
        var map: TTPServiceManager.ServiceMap? = null
        // The listener must already have received the service map when setup() returns, since
        // map!! is read right after.
        manager.addSetupListener { map = it }
        manager.setup()
        return map!!.getService(RevenueTracker::class.java)
    }

    @Test
    fun showsAndRevenueGoToUserPropertiesAndSurviveARestart() {
        start().run {
            // Worked totals: 0.5 inter gives 1 show, 0.5 inter revenue and 0.5 overall; 0.25
            // rewarded brings the overall total to 0.75; another 0.25 inter gives 2 shows, 0.75
            // and 1.0.
            trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f)
            trackAdUserProperties(TTPAdType.REWARDED_ADS, 0.25f)
            trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f)
        }
        // After the restart, rewarded shows go to 2, rewarded revenue to 1.25 and the overall
        // total to 2.0, so counts and totals are reloaded from storage; each call reports only its
        // own type's keys plus ttpAdRev.
        start().trackAdUserProperties(TTPAdType.REWARDED_ADS, 1f)

        assertEquals(listOf(
            mapOf("ttpInterShows" to "1", "ttpInterRev" to "0.5", "ttpAdRev" to "0.5"),
            mapOf("ttpRvShows" to "1", "ttpRvRev" to "0.25", "ttpAdRev" to "0.75"),
            mapOf("ttpInterShows" to "2", "ttpInterRev" to "0.75", "ttpAdRev" to "1.0"),
            mapOf("ttpRvShows" to "2", "ttpRvRev" to "1.25", "ttpAdRev" to "2.0")), properties)
    }

    @Test
    fun otherAdTypesAddToTheTotalOnlyAndUnparsableStoredShowsStartAtZero() {
        // Writes text that is not JSON under the key the tracker uses for interstitials; the next
        // interstitial show then counts from zero and reports 1.
        TTPLocalStorage(activity).setString(TTPAdType.INTERSTITIALS.name, "{not json")
        start().run {
            // Banners have no keys of their own, so they only raise ttpAdRev.
            trackAdUserProperties(TTPAdType.BANNERS, 0.5f)
            trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f)
        }

        assertEquals(listOf(mapOf("ttpAdRev" to "0.5"),
            mapOf("ttpInterShows" to "1", "ttpInterRev" to "0.25", "ttpAdRev" to "0.75")), properties)
    }

    @Test
    fun eachArpuThresholdCrossedByAdPlusIapRevenueFiresOnce() {
        // A d7 window with the install 6 days old, so every report falls inside the window.
        start("d7", Duration.ofDays(6)).run {
            trackAdUserProperties(TTPAdType.REWARDED_ADS, 0.25f)
            // IAP revenue is given as a running total, so 0.25 ad plus 0.5 IAP makes 0.75 and
            // crosses 25, 50 and 75, the repeated 0.5 adds nothing, and 0.75 makes 1.0 and crosses
            // 100.
            reportTotalIapRevenue(0.5)
            reportTotalIapRevenue(0.5)
            reportTotalIapRevenue(0.75)
        }
        // After a restart, 0.25 ad plus 0.75 IAP is still 1.0, so no threshold is crossed again.
        start("d7", Duration.ofDays(6)).reportTotalIapRevenue(0.75)
        // Without Analytics the 150 event still counts as sent.
        start("d7", Duration.ofDays(6), withAnalytics = false).reportTotalIapRevenue(1.25)
        // The total is 1.5 again and the 150 event was already marked sent, so nothing more is
        // logged.
        start("d7", Duration.ofDays(6)).reportTotalIapRevenue(1.25)

        // The window name appears lowercased in each event name.
        assertEquals(listOf(25, 50, 75, 100).map { "cumulative_arpu${it}_d7" }, events)
    }

    @Test
    fun arpuEventsFireOnlyInsideAKnownWindowCountedFromInstall() {
        // Hours since install: D0 at 25 is outside and at 23 inside, D7 at 169 is outside, D30 at
        // 721 is outside and at 719 inside, no window gives nothing, and D14 gives nothing even at
        // 1 hour.
        val hoursSinceInstall = listOf("D0" to 25L, "D0" to 23L, "D7" to 7 * 24 + 1L, "D30" to 30 * 24 + 1L,
            "D30" to 30 * 24 - 1L, null to 1L, "D14" to 1L)
        // A total of exactly 0.25 counts as reaching the first threshold; the d30 event still
        // fires after the d0 one, so a threshold sent under one window does not block another
        // window.
        for ((window, hours) in hoursSinceInstall) start(window, Duration.ofHours(hours)).reportTotalIapRevenue(0.25)

        assertEquals(listOf("cumulative_arpu25_d0", "cumulative_arpu25_d30"), events)
    }
}

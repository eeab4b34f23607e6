/*
 * Robolectric tests of the AdMob interstitial and rewarded interstitial. They check the request
 * extras under consent, CCPA and a floor, and the network and mediation facts read from a load
 * response. They also check how paid-event micros become ILRD data, the callback order of a load,
 * show and close cycle, and which attribution platform the revenue postback names. Each load is
 * followed by idleMainLooper, so callbacks posted to the main looper have run before the
 * assertions read state.
 */
package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Pair
import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPRewardedInterstitialAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewarded.RewardItem
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class TTPAdmobAdsTest {
    /** Reaches the plain interstitial's own content and paid-event callbacks. */
    private class Probe(services: TTPServiceManager.ServiceMap) : TTPInterstitialAdImpl(services) {
        /**
         * A getter, so every read returns the field's current value rather than one captured when
         * the probe was built.
         */
        val content get() = fullScreenContentCallback
        /**
         * Feeds an AdValue straight to the paid-event listener, so a postback can be checked
         * without loading or showing an ad.
         */
        fun paid(value: AdValue) = onPaidEventListener.onPaidEvent(value)
    }

    @After fun clear() = clearStandIns()

    /**
     * Builds the request that the ad's own handler would send with the ad's consent data, and
     * keeps only the AdMob adapter's extras bundle, which is null when no extras were added.
     */
    private fun extras(ad: TTPAdmobBaseAd, floor: Double? = null) =
        ad.mRequestHandler.createAdRequestWithExtras(ad.consentData, floor).getNetworkExtrasBundle(AdMobAdapter::class.java)

    @Test fun requestExtrasFollowConsentAndFloor() {
        // With CCPA and no consent, "rdp" is "1" and "npa" is absent: the CCPA key replaces the
        // non-personalized flag rather than joining it.
        val ccpa = extras(TTPInterstitialAdImpl(adServices(privacy(gotConsent = false, ccpa = true))))!!
        assertEquals("1" to false, ccpa.getString("rdp") to ccpa.containsKey("npa"))
        val handler = TTPAdmobRequestHandler()
        fun bundle(consent: Boolean, floor: Double?) = handler.createAdRequestWithExtras(
            TTPConsentData(mapOf("gotConsent" to "$consent")), floor).getNetworkExtrasBundle(AdMobAdapter::class.java)
        // Consent with no floor adds nothing, so the bundle is null rather than empty.
        assertNull(bundle(true, null))
        // Without consent and without CCPA, the only extra is "npa" set to "1".
        assertEquals(setOf("npa"), bundle(false, null)!!.keySet())
        assertEquals("1", bundle(false, null)!!.getString("npa"))
        // A floor goes in as "rusd", in the floor's string form: 0.5 gives "0.5".
        assertEquals(setOf("rusd"), bundle(true, 0.5)!!.keySet())
        assertEquals("0.5", bundle(true, 0.5)!!.getString("rusd"))
        // Without the privacy service there is no consent.
        assertEquals("1", extras(TTPInterstitialAdImpl(adServices()))!!.getString("npa"))
    }

    @Test fun loadedResponseGivesNetworkAndAdFacts() {
        val adapter = "com.google.ads.mediation.facebook.FacebookMediationAdapter"
        val source = AdapterResponseInfo("src-7", adapter, 120, "Meta Audience Network")
        // A load of unit "fb" receives this response; the bundle holds the response extras that
        // the mediation facts and the ad value are read from.
        ResponseInfo.BY_AD_UNIT["fb"] = ResponseInfo("resp-1", adapter, source, listOf(source), Bundle().apply {
            putString("mediation_group_name", "group"); putString("mediation_ab_test_name", "test")
            putString("mediation_ab_test_variant", "B"); putDouble("ad_value", 0.004)
        })
        val ad = TTPInterstitialAdImpl(adServices())
        fun facts() = listOf(ad.adNetwork, ad.adSourceInstanceId, ad.mediationGroupName, ad.mediationAbTestName,
            ad.abTestVariantName, ad.adValue, ad.adapterResponseInfo)
        // Before any load, the network is "admob-unknown", the string facts are "NA", and the
        // value and adapter list are null.
        assertEquals(listOf("admob-unknown", "NA", "NA", "NA", "NA", null, null), facts())
        ad.loadAd("fb"); idleMainLooper()
        // After the load, the facebook adapter class gives "admob-facebook", the source instance
        // id comes from the loaded adapter response, and each adapter response pairs its class
        // name with the Long from its third constructor argument (120 gives 120L).
        assertEquals(listOf("admob-facebook", "src-7", "group", "test", "B", 0.004, listOf(Pair(adapter, 120L))), facts())
        // No adapter class gives no network name, whatever the source; no "ad_value" key gives no value.
        ad.updateResponseInfoAndNetworkName(ResponseInfo("resp-2", "", source, listOf(), Bundle()))
        // A new response replaces the old facts instead of merging with them: the mediation
        // strings fall back to "NA" and the adapter list becomes empty, while "src-7" remains
        // because the source is passed again.
        assertEquals(listOf("admob-unknown", "src-7", "NA", "NA", "NA", null, listOf<Any>()), facts())
    }

    @Test fun ilrdDataTakesCappedRevenueFromMicrosAndNamesThePrecision() {
        val ad = TTPInterstitialAdImpl(adServices())
        // Revenue is the micros divided by 1,000,000: 2,500,000 gives 2.5.
        fun ilrd(type: Int, micros: Long) = ad.createILRDData(AdValue(type, micros, "EUR")).run {
            listOf(revenue, currency, precision, responseId) }
        assertEquals(listOf(2.5, "EUR", "ESTIMATED", "NA"), ilrd(1, 2_500_000))
        // 20,000,000 micros would be 20.0, but the expected value is 15.0, the cap named in the
        // test; precision 2 is PUBLISHER_PROVIDED.
        assertEquals(listOf(15.0, "EUR", "PUBLISHER_PROVIDED", "NA"), ilrd(2, 20_000_000))
        // The response id is "NA" until a response is set, and then it is that response's id;
        // precision 0 is UNKNOWN, and zero micros give 0.0.
        ad.updateResponseInfoAndNetworkName(ResponseInfo("resp-3", "", null, listOf(), Bundle()))
        assertEquals(listOf(0.0, "EUR", "UNKNOWN", "resp-3"), ilrd(0, 0))
    }

    @Test fun interstitialLoadsShowsAndPostsRevenue() {
        // The load of unit "int" will report this paid value; its precision 3 later shows up as
        // PRECISE.
        AdValue.BY_AD_UNIT["int"] = AdValue(3, 1_500_000, "USD")
        val ad = TTPInterstitialAdImpl(adServices(appsFlyer(adjust = true)))
        val events = InterstitialEvents().also { ad.setAdListener(it) }
        ad.loadAd("int"); idleMainLooper()
        assertTrue(ad.isLoaded)
        // show() alone produces the whole sequence of shown, paid and closed, and the ILRD line
        // shows that the plain interstitial leaves adUnitId null.
        ad.show(hostActivity())
        assertEquals(listOf("loaded", "shown", "ilrd 1.5 USD PRECISE null", "paid", "closed"), events.log)
        // Showing uses the ad up: isLoaded is false again after close.
        assertFalse(ad.isLoaded)
        // With Adjust included, the postback is labelled "Adjust" yet still carries the AppsFlyer
        // id, and it passes the AdValue's precision, micros and currency through unchanged.
        with(MBridgeRevenueManager.TRACKED.single()) {
            assertEquals(listOf("Adjust", "af-1", 3, 1_500_000L, "USD"),
                listOf(attributionPlatform, attributionPlatformId, precisionType, valueMicros, currencyCode))
        }
    }

    @Test fun interstitialFailuresClicksAndFailedShowsReachTheListener() {
        // Any load of unit "none" fails with the message "No fill.".
        LoadAdError.NO_FILL_AD_UNITS.add("none")
        val ad = Probe(adServices())
        val events = InterstitialEvents().also { ad.setAdListener(it) }
        ad.loadAd("none"); idleMainLooper()
        assertFalse(ad.isLoaded)
        ad.loadAd("int"); idleMainLooper()
        // The probe's content callback is driven by hand: a click and a failed show each reach the
        // listener, and the failed show also leaves the ad not loaded.
        ad.content.onAdClicked()
        ad.content.onAdFailedToShowFullScreenContent(AdError(1, "busy"))
        assertEquals(listOf("failed No fill.", "loaded", "click", "show failed busy"), events.log)
        assertFalse(ad.isLoaded)
    }

    @Test fun postbackLabelsAppsFlyerUnlessAdjustIsIncluded() {
        // With no attribution service, the label falls back to "Adjust" with id "NA"; a service
        // that excludes Adjust gives "AppsFlyer" with its id.
        Probe(adServices()).paid(AdValue(1, 10, "USD"))
        Probe(adServices(appsFlyer(adjust = false))).paid(AdValue(1, 10, "USD"))
        assertEquals(listOf("Adjust" to "NA", "AppsFlyer" to "af-1"),
            MBridgeRevenueManager.TRACKED.map { it.attributionPlatform to it.attributionPlatformId })
    }

    @Test fun rewardedInterstitialRewardsWithTheNetworkAndSendsNoPostback() {
        LoadAdError.NO_FILL_AD_UNITS.add("none")
        // The vungle adapter class yields network "admob-vungle", which the reward callback then
        // carries.
        ResponseInfo.BY_AD_UNIT["ri"] = ResponseInfo("r", "com.google.ads.mediation.vungle.VungleMediationAdapter", null, listOf(), Bundle())
        RewardItem.BY_AD_UNIT["ri"] = RewardItem(5, "coins")
        val ad = TTPRewardedInterstitialAdImpl(adServices(appsFlyer(adjust = true)))
        // The same object is later handed to show() as the reward listener.
        val events = InterstitialEvents().also { ad.setAdListener(it as TTPInterstitialAdListener) }
        ad.loadAd("none"); idleMainLooper()
        ad.loadAd("ri"); idleMainLooper()
        assertTrue(ad.isLoaded)
        // No AdValue is stored for "ri", so the ILRD line has 0.0 revenue, an empty currency and
        // UNKNOWN precision.
        ad.show(null, events)
        assertEquals(listOf("failed No fill.", "loaded", "shown", "ilrd 0.0  UNKNOWN null", "paid", "reward 5 coins admob-vungle", "closed"),
            events.log)
        assertFalse(ad.isLoaded)
        // Unlike the plain interstitial, this class sends no attribution postback even when Adjust
        // is included.
        assertTrue(MBridgeRevenueManager.TRACKED.isEmpty())
    }
}

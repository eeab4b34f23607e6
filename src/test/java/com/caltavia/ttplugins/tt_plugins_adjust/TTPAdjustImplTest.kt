/*
 * Tests TTPAdjustImpl through TTPServiceManager with fake Unity messenger, Analytics and
 * PrivacySettings services, against a com.adjust.sdk.Adjust class whose static fields record the
 * config, call counts and tracked objects. Those statics are cleared before every test, and
 * start() builds or reuses an activity controller, registers the fakes, runs setup and returns the
 * implementation, asserting that one object serves both service interfaces it is fetched by.
 * Privacy state is mutable and its listeners are captured, so tests can change consent or age and
 * fire the updates by hand. The tests cover when the SDK starts (token, consent and age), the
 * settings it starts with, adid and attribution from callbacks and from polling, the conditions
 * for purchase, ad-revenue and custom events, deep links, lifecycle and connectivity.
 */
package com.caltavia.ttplugins.tt_plugins_adjust

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.AudienceMode
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import com.caltavia.ttplugins.core.interfaces.Adjust as AdjustService

@RunWith(RobolectricTestRunner::class)
class TTPAdjustImplTest {
    /** An activity whose facebook_application_id string is set. */
    class MetaActivity : Activity() {
        /**
         * Wraps the real resources so that getString returns "meta1" for
         * R.string.facebook_application_id and delegates every other id, letting the test see that
         * value reach config.fbAppId.
         */
        override fun getResources(): Resources = super.getResources().let { base ->
            @Suppress("DEPRECATION")
            object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getString(id: Int) = if (id == R.string.facebook_application_id) "meta1" else base.getString(id)
            }
        }
    }

    /**
     * Audience, consent and GDPR are writable fields read on each call, and both kinds of listener
     * are kept so tests can fire them; the two consent answers are fixed.
     */
    private class Privacy : PrivacySettings {
        var audience = AudienceMode.NON_CHILDREN
        var consentType = ConsentType.GRANTED
        var gdpr = false
        val listeners = mutableListOf<PrivacySettings.Listener>()
        val ageListeners = mutableListOf<TTPIageSetListener>()
        override fun getAudienceMode() = audience
        override fun getConsent() = consentType
        override fun isGdprJurisdiction() = gdpr
        override fun hasUserConsentedToPersonalizedAds() = true
        override fun hasUserGrantedConsentToPersonalData() = false
        override fun getPrivacyMap() = emptyMap<String, String>()
        override fun addListener(listener: PrivacySettings.Listener) { listeners.add(listener) }
        override fun addListener(listener: TTPIageSetListener) { ageListeners.add(listener) }
    }

    /**
     * The polling test reads these on the test thread while callbacks may append from another
     * thread, so copy-on-write lists are used.
     */
    private val unity = CopyOnWriteArrayList<Pair<String, String>>()
    private val logged = CopyOnWriteArrayList<Pair<Long, JSONObject?>>()
    private val properties = CopyOnWriteArrayList<Map<String, String>>()
    private val analytics = object : Analytics {
        override fun setUserProperties(userProperties: Map<String, String>) { properties.add(userProperties) }
        // Forwards to the six-argument overload, so calls made through either overload end up in
        // logged.
        override fun logEvent(targets: Long, eventName: String, params: JSONObject?, option1: Boolean, option2: Boolean) =
            logEvent(targets, eventName, params, option1, option2, false)
        override fun logEvent(targets: Long, eventName: String, params: JSONObject?, o1: Boolean, o2: Boolean, o3: Boolean) {
            // Any event other than the attribution one fails the test.
            assertEquals("appsFlyerAttribution", eventName)
            logged.add(targets to params)
        }
    }
    private val privacy = Privacy()
    private lateinit var controller: ActivityController<out Activity>
    /**
     * A getter, so it always follows the controller that start() last built.
     */
    private val activity get() = controller.get()

    @Before
    fun reset() = Adjust.reset()

    /** The host's part: make the start, register its own services, call setup(). */
    private fun start(
        adjust: String = """{"adjustToken":"tok","adjustPurchaseEventToken":"buy"}""",
        additional: String = "{}",
        link: String? = null,
        activityClass: Class<out Activity> = Activity::class.java,
        reuse: Boolean = false,
    ): TTPAdjustImpl {
        // With reuse the same activity and its storage are kept, standing for a restart; a link
        // becomes the data of the launch intent.
        if (!reuse) controller = Robolectric.buildActivity(activityClass, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).create()
        val manager = TTPServiceManager(activity, JSONObject("""{"adjust":$adjust,"additionalConfig":$additional}"""))
        manager.registerService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, message -> unity.add(method to message) })
        manager.registerService(Analytics::class.java, analytics)
        manager.registerService(PrivacySettings::class.java, privacy)
        var map: TTPServiceManager.ServiceMap? = null
        manager.addSetupListener { map = it }
        manager.setup()
        val impl = map!!.getService(AppsFlyer::class.java) as TTPAdjustImpl
        // The same instance must come back for both service interfaces.
        assertSame(impl, map!!.getService(AdjustService::class.java))
        return impl
    }

    private fun setConnected(connected: Boolean) {
        // A null active network means offline; otherwise a connected Wi-Fi network is set, and the
        // broadcast plus idling the main looper delivers it to the receiver.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (!connected) null else
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
    }

    /**
     * One JSON object per line of the events file; an absent file gives an empty list.
     */
    private fun fileEvents() = File(activity.filesDir, TTPEventsFileHandler.FILE_NAME).takeIf { it.exists() }?.readLines().orEmpty().map { JSONObject(it) }

    private fun messages(method: String) = unity.filter { it.first == method }.map { it.second }

    private fun assertFields(expected: Map<String, Any>, json: JSONObject?) =
        expected.forEach { (key, value) -> assertEquals(key, value, json!!.get(key)) }

    @Test
    fun startStartsAdjustOnceWithTheConfiguredSettings() {
        start(adjust = """{"adjustToken":"tok","adjustDebug":true}""", activityClass = MetaActivity::class.java)
        // A consent update after the start must not start the SDK a second time, so started stays
        // 1.
        privacy.listeners.forEach { it.onConsentUpdate() }

        assertEquals(1, Adjust.started)
        val config = Adjust.config
        assertEquals("tok", config.appToken)
        // adjustDebug true selects sandbox; the next test, without it, gets production.
        assertEquals("sandbox", config.environment)
        assertEquals("meta1", config.fbAppId)
        // The external device id is the client id that TTPUtils keeps in local storage.
        assertEquals(TTPUtils.getTTClientId(TTPLocalStorage(activity)), config.externalDeviceId)
        assertFalse(config.coppaCompliant || config.playStoreKidsApp)
        // Outside GDPR, eea is "0" and both ad flags are "1"; the GDPR test below gets
        // ad_user_data "0".
        assertEquals(mapOf("google_dma" to mapOf("eea" to "0", "ad_personalization" to "1", "ad_user_data" to "1")),
            Adjust.thirdPartySharings.single().granularOptions)
    }

    @Test
    fun childrenAndGdprShapeTheStart() {
        privacy.audience = AudienceMode.CHILDREN
        privacy.gdpr = true
        start()

        val config = Adjust.config
        assertEquals("production", config.environment)
        // For a children audience no app id is set and both kids flags are on.
        assertNull(config.fbAppId)
        assertTrue(config.coppaCompliant && config.playStoreKidsApp)
        assertEquals(mapOf("eea" to "1", "ad_personalization" to "1", "ad_user_data" to "0"),
            Adjust.thirdPartySharings.single().granularOptions["google_dma"])
    }

    @Test
    fun nothingStartsWithoutTokenAndTheStartWaitsForConsentAndAge() {
        // Without adjustToken the SDK never starts, even after a consent update.
        start(adjust = "{}")
        privacy.listeners.forEach { it.onConsentUpdate() }
        assertEquals(0, Adjust.started)

        privacy.consentType = ConsentType.UNKNOWN
        start()
        assertEquals(0, Adjust.started)
        privacy.consentType = ConsentType.GRANTED
        // Listeners pile up across starts, so last() is the one registered by this start; once
        // consent is granted it starts the SDK.
        privacy.listeners.last().onConsentUpdate()
        assertEquals(1, Adjust.started)

        privacy.audience = AudienceMode.MIXED_UNKNOWN
        // A mixed audience of unknown age holds back the start until the age listener fires; the
        // audience is then mixed children, so the kids flag is set.
        start()
        assertEquals(1, Adjust.started)
        privacy.audience = AudienceMode.MIXED_CHILDREN
        privacy.ageListeners.single().ageWasSetInMixedMode()
        assertEquals(2, Adjust.started)
        assertTrue(Adjust.config.playStoreKidsApp)
    }

    @Test
    fun adjustIdFromTheSessionReachesUnityAnalyticsAndTheNextStart() {
        val adjust = start()
        // "NA" is returned until a session reports an adid.
        assertEquals("NA", adjust.getAdjustId())
        // A failed session carrying no adid sends nothing to Unity.
        Adjust.config.sessionFailedListener.onFinishedSessionTrackingFailed(AdjustSessionFailure())
        assertTrue(unity.isEmpty())

        // A successful session's adid goes to Unity, becomes a user property and is returned by
        // getAppsflyerId as well.
        Adjust.config.sessionSucceededListener.onFinishedSessionTrackingSucceeded(AdjustSessionSuccess().apply { adid = "id1" })
        assertEquals(listOf("id1"), messages("OnAdjustIdReceived"))
        assertEquals(listOf(mapOf("adjustId" to "id1")), properties)
        assertEquals("id1", adjust.getAppsflyerId())

        // On the reused activity the stored id1 is sent to Unity again as part of the start.
        val next = start(reuse = true)
        assertEquals(listOf("id1", "id1"), messages("OnAdjustIdReceived"))
        // A failed session that does carry an adid also replaces the stored one.
        Adjust.config.sessionFailedListener.onFinishedSessionTrackingFailed(AdjustSessionFailure().apply { adid = "id2" })
        assertEquals("id2", next.getAdjustId())
    }

    @Test
    fun attributionIsLoggedWithMappedFieldsAndUserProperties() {
        start()
        controller.start().resume()
        val attribution = AdjustAttribution().apply {
            // The empty network maps to ORGANIC in both logs and in the user properties.
            network = ""; campaign = "Camp (42)"; creative = "cr"; clickLabel = "cl"; costAmount = 1.5
            costCurrency = "EUR"; costType = "CPI"; adgroup = "ag"; trackerName = "tn"; trackerToken = "tt"
            adid = "ad"; fbInstallReferrer = "ref"
        }
        Adjust.config.attributionChangedListener.onAttributionChanged(attribution)

        // Each attribution change is logged twice, with target values 3 and 4, and the two objects
        // map the same fields to different keys.
        assertEquals(listOf(3L, 4L), logged.map { it.first })
        assertFields(mapOf("acquisitionChannel" to "ORGANIC", "afAttrMediaSource" to "ORGANIC", "afAttrCampaign" to "Camp (42)",
            "afAttrSub1" to "cr", "afAttrSub2" to "cl", "afAttrSub3" to 1.5, "afAttrSub4" to "EUR", "afAttrCostModel" to "CPI",
            "afAttrIsFacebook" to true, "afAttrAdgroupName" to "ag", "afAttrAdsetName" to "tn", "afAttrAdsetID" to "tt",
            "afAttrAdID" to "ad"), logged[0].second)
        assertFields(mapOf("afAttrMediaSource" to "ORGANIC", "afAttrCampaign" to "Camp (42)", "afAttrAdsetName" to "tn",
            "adName" to "CPI", "afAttrSub1" to "cr", "afAttrSub5" to "cl", "afAttrAgency" to "EUR", "afAttrCampaignID" to 1.5,
            "afAttrAdsetID" to "tt", "afAttrAdID" to "ad", "afAttrAdgroupName" to "ag", "mmp" to "adjust"), logged[1].second)
        // Only the second object carries a session id.
        assertTrue(logged[1].second!!.getString("sessionId").isNotEmpty())
        assertEquals(mapOf("uaMediaSource" to "ORGANIC", "uaCampaign" to "Camp (42)"), properties.single())

        logged.clear()
        // Worked case: a network of "Meta" passes through unchanged and a NaN cost becomes an
        // empty string; afAttrIsFacebook is true both times, and the referrer field is set both
        // times.
        Adjust.config.attributionChangedListener.onAttributionChanged(attribution.apply { network = "Meta"; costAmount = Double.NaN })
        assertFields(mapOf("afAttrMediaSource" to "Meta", "afAttrSub3" to "", "afAttrIsFacebook" to true), logged[0].second)
        assertEquals("Meta", properties.last()["uaMediaSource"])
    }

    @Test
    fun thePollsAt5SecondsPickUpTheAdidAndTheAttribution() {
        // The getters return these preset values without any callback, so only polling can find
        // them.
        Adjust.adid = "polled"
        Adjust.attribution = AdjustAttribution().apply { network = "net"; costAmount = Double.NaN }
        start()
        controller.start().resume()
        // Waits up to 8 s for the two property maps that the polls produce.
        val deadline = System.currentTimeMillis() + 8000
        while (properties.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        assertEquals(listOf("polled"), messages("OnAdjustIdReceived"))
        assertEquals(listOf(3L, 4L), logged.map { it.first })
        // Compared as a set, since the order of the adid poll and the attribution poll is not
        // fixed.
        assertEquals(setOf(mapOf("adjustId" to "polled"), mapOf("uaMediaSource" to "net", "uaCampaign" to "")), properties.toSet())
    }

    @Test
    fun purchaseIsTrackedWithRevenueAndCurrency() {
        // The event uses the adjustPurchaseEventToken "buy", and the float 2.5 reaches Adjust as
        // the double 2.5.
        start().reportPurchase(2.5f, "USD", "sku")

        val event = Adjust.events.single()
        assertEquals(Triple("buy", 2.5, "USD"), Triple(event.token, event.revenue, event.currency))
        assertFields(mapOf("event" to "reportPurchase", "source" to "Adjust"), fileEvents().single())
    }

    @Test
    fun purchaseIsRefusedUnlessStartedOnlineAdultWithTokenPriceAndCurrency() {
        // Refused in turn: not started while consent is unknown, no purchase token, zero price,
        // null currency, offline, and a mixed-children audience; none reach Adjust or the file.
        privacy.consentType = ConsentType.UNKNOWN
        start().reportPurchase(1f, "USD")
        privacy.consentType = ConsentType.GRANTED
        start(adjust = """{"adjustToken":"tok"}""").reportPurchase(1f, "USD")
        val adjust = start()
        adjust.reportPurchase(0f, "USD")
        adjust.reportPurchase(1f, null)
        setConnected(false)
        adjust.reportPurchase(1f, "USD")
        setConnected(true)
        privacy.audience = AudienceMode.MIXED_CHILDREN
        adjust.reportPurchase(1f, "USD")

        assertTrue(Adjust.events.isEmpty())
        assertTrue(fileEvents().isEmpty())
    }

    @Test
    fun adViewIsTrackedAsAdRevenueWithPartnerParameters() {
        val adjust = start()
        // Its partner parameters show the first argument as NetworkPlacement "np".
        val ilrd = TTPILRDData(0.02, "USD", "creative").apply { setAdditionalILRDData("np", null) }
        // A null network becomes "NA"; MAX without ILRD data gets a null revenue but keeps its
        // given network.
        adjust.reportAdView(TTPMediationType.ADMOB, "banner", null, ilrd)
        adjust.reportAdView(TTPMediationType.MAX, "inter", "applovin", null)

        val (admob, max) = Adjust.adRevenues
        assertEquals(listOf("admob_sdk", 0.02, "USD", "banner", "NA"), listOf(admob.source, admob.revenue, admob.currency, admob.unit, admob.network))
        assertEquals(mapOf("AdFormat" to "banner", "NetworkName" to "NA", "NetworkPlacement" to "np", "Placement" to "NA",
            "CreativeIdentifier" to "creative"), admob.partnerParameters)
        assertEquals(listOf("applovin_max_sdk", null, "applovin"), listOf(max.source, max.revenue, max.network))
        assertEquals(listOf("reportAdView", "reportAdView"), fileEvents().map { it.getString("event") })
    }

    @Test
    fun adViewIsDroppedWhenNotSentInKidsModeOrBeforeTheStart() {
        val ilrd = TTPILRDData(0.02, "USD", null)
        // Dropped in turn when sendAfAdView is false, when the SDK has not started, and for a
        // children audience.
        start(additional = """{"sendAfAdView":false}""").reportAdView(TTPMediationType.ADMOB, "banner", "admob", ilrd)
        privacy.consentType = ConsentType.UNKNOWN
        start().reportAdView(TTPMediationType.ADMOB, "banner", "admob", ilrd)
        privacy.consentType = ConsentType.GRANTED
        privacy.audience = AudienceMode.CHILDREN
        start().reportAdView(TTPMediationType.ADMOB, "banner", "admob", ilrd)

        assertTrue(Adjust.adRevenues.isEmpty())
    }

    @Test
    fun unityEventsCarryTheirJsonParametersAndAreWrittenToTheFile() {
        val adjust = start()
        // JSON parameters become string callback parameters ("3"), while the file keeps their
        // types and adds revenue and currency.
        adjust.logEventUnity("ev1", """{"level":3,"mode":"hard"}""", 1.5f, "USD")
        // A zero revenue leaves the event without a revenue.
        adjust.logEventUnity("ev2", "{}", 0f, "USD")
        // Unparsable parameters give none at all, and the event name serves as its token.
        adjust.logNonRevenueEventUnity("ev3", "not json")

        val (ev1, ev2, ev3) = Adjust.events
        assertEquals(mapOf("level" to "3", "mode" to "hard"), ev1.callbackParameters)
        assertEquals(listOf(1.5, "USD"), listOf(ev1.revenue, ev1.currency))
        assertNull(ev2.revenue)
        assertEquals(listOf("ev3", 0), listOf(ev3.token, ev3.callbackParameters.size))
        val file = fileEvents()
        assertEquals(listOf("ev1", "ev2", "ev3"), file.map { it.getString("event") })
        assertFields(mapOf("level" to 3, "mode" to "hard", "revenue" to 1.5, "currency" to "USD"), file[0].getJSONObject("params"))
        assertEquals(0, file[2].getJSONObject("params").length())
    }

    @Test
    fun deepLinksReachUnityOnceAndMalformedOnesDont() {
        val adjust = start(link = "game://open/level?id=1")
        controller.start().resume()
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("no-link"))
        controller.pause().resume()
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("game://promo"))
        controller.pause().resume()
        assertFalse(adjust.launchReceivedDeeplink(Uri.parse("game://deferred")))

        assertEquals(listOf("game://open/level?id=1", "game://promo", "game://deferred"), messages("OnAdjustDeeplinkReceived"))
    }

    @Test
    fun lifecycleReachesAdjustOnlyOnceStartedAndOfflineFollowsConnectivity() {
        privacy.consentType = ConsentType.UNKNOWN
        val adjust = start()
        adjust.onResume(TTPSessionMgr.SessionState.CONTINUED_SESSION) // a first resume taken as continued gets a session id
        controller.start().resume().pause()
        // Lifecycle calls made before the start never reach Adjust.
        assertEquals(listOf(0, 0), listOf(Adjust.resumed, Adjust.paused))

        privacy.consentType = ConsentType.GRANTED
        // After the start, resumed is 2 against 1 pause, one more than the controller's own
        // resume.
        privacy.listeners.single().onConsentUpdate()
        controller.resume().pause()
        assertEquals(listOf(2, 1), listOf(Adjust.resumed, Adjust.paused))

        // Offline mode follows connectivity in both directions, and forgetUser leads to exactly
        // one gdprForgetMe call.
        setConnected(false)
        assertTrue(Adjust.offline)
        setConnected(true)
        assertFalse(Adjust.offline)
        adjust.forgetUser()
        assertEquals(1, Adjust.forgotten)
    }
}

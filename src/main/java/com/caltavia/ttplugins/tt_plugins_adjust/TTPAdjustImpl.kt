/*
 * Wires the Adjust attribution SDK into the plugin's services: it reads token and flag settings,
 * waits for the privacy settings to allow it, then starts the SDK and registers itself as every
 * SDK callback. Startup runs through initAdjust, which is tried from the constructor, from each
 * consent update and from the mixed-age listener, and does real work once because of
 * mSdkInitialized. The Adjust id reaches analytics, the Unity delegate and local storage through
 * setUserProperties, fed by session callbacks or a one-shot timer. Attribution goes to analytics
 * once from a polling timer, and again on each change callback. Purchase, ad-revenue and
 * Unity-sent events are turned into Adjust events and also written to the events file.
 */
package com.caltavia.ttplugins.tt_plugins_adjust

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep

import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.AdjustThirdPartySharing
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnDeeplinkResponseListener
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import com.caltavia.ttplugins.tt_plugins_adjust.unity.TTPUnityAdjustDelegate
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.AudienceMode
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPMMPType
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Adjust
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves both the Adjust and AppsFlyer service interfaces, and acts as the listener for sessions,
 * attribution, events and deferred deep links. Most public calls do nothing until initAdjust has
 * set mSdkInitialized.
 */
class TTPAdjustImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?):
    AppLifeCycleOptionalListener(),
    TTPService,
    AppsFlyer,
    Adjust,
    OnSessionTrackingSucceededListener,
    OnSessionTrackingFailedListener,
    OnAttributionChangedListener,
    OnEventTrackingSucceededListener,
    OnEventTrackingFailedListener,
    OnDeeplinkResponseListener {
    /**
     * Screens launch-intent deep links before they are forwarded to the Unity delegate.
     */
    private val deepLinkValidator = TTPAdjustDeepLinkValidator()
    companion object{
        private val TAG = "TTPAdjustImpl"
        private val CONFIG_NAME = "adjust"
        private val PERSISTENCY_KEY_ADJUST_AD_ID = "AdjustAdId"
        // Both timer intervals are in seconds and are multiplied by 1000 at scheduling, so 5 gives
        // a 5000 ms delay.
        private val TIMER_INTERVAL = 5
        private val SEND_AF_AD_VIEW = "sendAfAdView"
        private val TIMER_INTERVAL_ATTRIBUTION = 5
    }

    /**
     * Set by reportAttributionEvent. Once true, the polling task exits without reading attribution
     * again.
     */
    private var mAttributionReported = false
    /**
     * Allows the attribution poll exactly one retry. With 5 s intervals the last check happens
     * about 10 s after startup.
     */
    private var mAttributionTimerWasRescheduled = false
    /**
     * Regenerated in onResume and read when building attribution payloads.
     */
    private lateinit var mSessionId: String
    private var mSdkInitialized = false
    private lateinit var mAdjustToken: String
    private var mAdjustDebug = false
    private var mPurchaseEventToken = ""
    private var mSendAfAdView = false
    private var mMetaAppId = ""
    /**
     * Nullable because stopTimer cancels the timer and drops it. A later runTimer call then
     * schedules nothing.
     */
    private var mTimer: Timer? = Timer()
    private var mTimerAttribution = Timer()
    private var mAdjustDelegate: TTPUnityAdjustDelegate? = null
    /**
     * Starts with the value persisted by an earlier run. If it is present, initAdjust skips the
     * polling timer and publishes it immediately.
     */
    private var mAdId: String? = null
    private val mAppInfo: TTPAppInfo
    private val mPrivacySettings: PrivacySettings?
    private val mConnectivityManager: TTPConnectivityManager
    private val mAnalytics: Analytics?
    private val mLocalStorage: TTPLocalStorage
    private val ttpAgeSetListener: TTPIageSetListener
    private var adsManager: TTPAdsManager?
    private var mAccumRevEventToken = ""

    /**
     * Runs on every consent change. Calls made after a successful start return at the
     * mSdkInitialized check.
     */
    private val consentListener = PrivacySettings.Listener {
        Log.d(TAG, "onConsentUpdate")
        initAdjust()
    }

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)!!
        adsManager = serviceMap.getService(TTPAdsManager::class.java)

        // Registered only when initAdjust finds the age unknown, so the start is retried once an
        // age is chosen.
        ttpAgeSetListener = object : TTPIageSetListener {
            override fun ageWasSetInMixedMode() {
                Log.d(TAG, "ageWasSetInMixedMode")
                initAdjust()
            }
        }

        val configuration =
            serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
                CONFIG_NAME
            )

        val additionalConfiguration =
            serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")

        // optString returns an empty string for a missing key, and an empty token makes initAdjust
        // return before any SDK call.
        mAdjustToken = configuration.optString("adjustToken")
        mAdjustDebug = configuration.optBoolean("adjustDebug", false)
        mPurchaseEventToken = configuration.optString("adjustPurchaseEventToken")
        mAccumRevEventToken = configuration.optString("adjustUserAdRevenueToken")
        // Ad-view reporting defaults to on when the key is absent from the additional
        // configuration.
        mSendAfAdView = additionalConfiguration.optBoolean(SEND_AF_AD_VIEW, true)

        mMetaAppId = getMetaAppIdFromStrings(serviceMap);

        Log.d(TAG, "init:token=$mAdjustToken debug=$mAdjustDebug sendAfAdView=$mSendAfAdView")

        val unityMessagePipe = serviceMap.getService(TTPUnityMessenger::class.java)
        if (unityMessagePipe != null) {
            mAdjustDelegate = TTPUnityAdjustDelegate(unityMessagePipe)
        }

        // Reads back the id that setUserProperties stores under the same key.
        mAdId = mLocalStorage.getString(PERSISTENCY_KEY_ADJUST_AD_ID)

        val lifeCycleMgr =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        lifeCycleMgr.register(this)

        // Keeps the SDK's offline mode in step with connectivity: disconnected means offline and
        // connected means online.
        mConnectivityManager.addListener{ connected ->
            Log.d(TAG, "onConnectivityChanged:: connected - $connected");
            com.adjust.sdk.Adjust.setOfflineMode(!connected)
        }

        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(consentListener)
        }

        // When the ads manager is not yet registered, it is picked up once service setup finishes.
        // Until then, the attribution keyword call is skipped.
        if (adsManager == null) {
            serviceMap.getService(TTPServiceManager::class.java)
                .addSetupListener { readyServiceMap ->
                    adsManager =
                        readyServiceMap.getService(TTPAdsManager::class.java)
                }
        }
        // Runs last, after every listener and field above is in place, because initAdjust reads
        // them.
        initAdjust()
    }

    /**
     * The checks run in a fixed order: token, then age, then consent, then whether the SDK is
     * already started. Only after all of them pass is the SDK configured and started, followed by
     * the deep-link check, the id path, third-party sharing and the attribution poll.
     */
    private fun initAdjust() {
        Log.d(TAG, "initAdjust:mSdkInitialized=$mSdkInitialized")
        if (mAdjustToken.isEmpty()) {
            Log.d(TAG, "initAdjust:token is empty")
            return
        }

        // Without privacy settings, both the age gate and the consent gate are skipped and the SDK
        // starts directly.
        if (mPrivacySettings != null) {
            if (mPrivacySettings.audienceMode == AudienceMode.MIXED_UNKNOWN) {
                Log.d(TAG, "initAdjust:: age is mixed unknown. will not initiate")
                mPrivacySettings.addListener(ttpAgeSetListener)
                return
            } else if (mPrivacySettings.consent == ConsentType.UNKNOWN) {
                Log.d(TAG, "initAdjust:: consent is unknown. will not initiate")
                return
            }
        }

        // Checked after the privacy gates, so repeated consent updates cannot configure or start
        // the SDK a second time.
        if (mSdkInitialized) {
            return
        }

        // Debug builds use the sandbox environment. The fourth argument is the inverse of the
        // debug flag: it is false in debug and true in production.
        val env = if (mAdjustDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION;
        val config = AdjustConfig(
            mAppInfo.activity, mAdjustToken, env, !mAdjustDebug
        )
        config.setLogLevel(LogLevel.DEBUG)
        config.setNeedsCost(true)
        config.setSendInBackground(true)
        if (mMetaAppId.length > 0) {
            config.setFbAppId(mMetaAppId)
            Log.d(TAG, "initAdjust:setFbAppId metaAppId=$mMetaAppId")
        }
        else{
            Log.d(TAG, "initAdjust:not setting setFbAppId since metaAppId is null or empty")
        }
        config.setOnSessionTrackingSucceededListener(this)
        config.setOnSessionTrackingFailedListener(this)
        config.setOnAttributionChangedListener(this)
        config.setOnEventTrackingSucceededListener(this)
        config.setOnEventTrackingFailedListener(this)
        config.setOnDeeplinkResponseListener(this)
        // Attaches the plugin's own client id so that Adjust records can be matched to it.
        config.setExternalDeviceId(TTPUtils.getTTClientId(mLocalStorage))

        // The children and mixed-children audiences turn on both the COPPA and Play Store kids
        // flags. The same check also blocks purchase and ad-view reporting.
        if (shouldSetPlayStoreKids()) {
            config.setCoppaCompliantEnabled(true)
            config.setPlayStoreKidsAppEnabled(true)
        }

        // onResume follows straight after onCreate because the lifecycle onResume returns early
        // while the SDK is not started. A resume that happened before a late start would otherwise
        // never reach the SDK.
        com.adjust.sdk.Adjust.onCreate(config)
        com.adjust.sdk.Adjust.onResume()
        mSdkInitialized = true

        extractIntentDeepLink()

        // A stored id is published at once. With no stored id, the timer polls the SDK for one
        // after 5 s, unless a session callback delivers it first.
        if (mAdId.isNullOrEmpty()) {
            runTimer()
        } else {
            setUserProperties()
        }

        setupAdjustThirdPartySharing()

        runTimerAttribution()
    }

    /**
     * Sends Google DMA granular flags. Inside a GDPR jurisdiction, eea is 1 and the other two
     * flags follow the user's consents, for example personalised ads refused gives
     * ad_personalization 0. Outside it, eea is 0 and both flags are 1.
     */
    private fun setupAdjustThirdPartySharing() {
        Log.d(TAG, "setupAdjustThirdPartySharing:: ");
        // A null enabled state leaves the overall sharing switch untouched, so only the granular
        // options are sent.
        val adjustThirdPartySharing = AdjustThirdPartySharing(null)
        if (mPrivacySettings != null && mPrivacySettings.isGdprJurisdiction) {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1")
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_personalization",
                if (mPrivacySettings.hasUserConsentedToPersonalizedAds()) "1" else "0"
            )
            adjustThirdPartySharing.addGranularOption(
                "google_dma","ad_user_data", if (mPrivacySettings.hasUserGrantedConsentToPersonalData()) "1" else  "0"
            )
        } else {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "0")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1")
            adjustThirdPartySharing.addGranularOption("google_dma","ad_user_data", "1")
        }
        Log.d(TAG, "setupAdjustThirdPartySharing::" + adjustThirdPartySharing.getGranularOptions())
        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing)
    }

    /**
     * Called after start and on every resume. It forwards the current intent's URI to Unity only
     * when the validator accepts it.
     */
    private fun extractIntentDeepLink() {
        val intent = mAppInfo.activity.intent
        val data = intent?.data
        Log.d(TAG, "extractDeepLink::$data")
        if (data == null) {
            return
        }

        if (deepLinkValidator.validate(data)) {
            if (mAdjustDelegate != null) {
                mAdjustDelegate!!.onAdjustDeeplinkReceived(data.toString())
            }
        } else {
            Log.d(TAG, "extractDeepLink::URL is used or is not valid.")
        }
    }

    /**
     * One-shot task that runs after 5000 ms. It fills mAdId from the SDK if still missing, then
     * always calls setUserProperties, which also cancels this timer.
     */
    private fun runTimer() {
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (mAdId.isNullOrEmpty()) {
                    mAdId = com.adjust.sdk.Adjust.getAdid();
                }
                setUserProperties();
            }
        }, TIMER_INTERVAL * 1000L);
    }

    /**
     * Polls for attribution in case the change callback has not fired. A null result reschedules
     * the task once, and a second null ends polling.
     */
    private fun runTimerAttribution() {
        Log.d(TAG, "runTimerAttribution::")
        mTimerAttribution.schedule(object : TimerTask() {
            override fun run() {
                Log.d(TAG, "runTimerAttribution::mAttributionReported=$mAttributionReported")
                if (mAttributionReported) {
                    return
                }

                val attribution = com.adjust.sdk.Adjust.getAttribution()
                if (attribution != null) {
                    reportAttributionEvent(attribution)
                }
                else if (mAttributionTimerWasRescheduled) {
                    return
                }
                else {
                    mAttributionTimerWasRescheduled = true;
                    runTimerAttribution();
                }
            }
        }, TIMER_INTERVAL_ATTRIBUTION * 1000L)
    }

    private fun stopTimer() {
        mTimer?.cancel();
        mTimer = null;
    }

    /**
     * Stops the id timer first, so an id that arrives through a callback prevents a later
     * duplicate poll. Unity is told getAdjustId's value even when it is "NA". Storage and
     * analytics are updated only for a non-empty id.
     */
    private fun setUserProperties() {
        Log.d(TAG, "setUserProperties::$mAdId");

        stopTimer();

        if (mAdjustDelegate != null) {
            mAdjustDelegate!!.onAdjustIdReceived(getAdjustId());
        }

        if (mAdId.isNullOrEmpty()) {
            return;
        }

        mLocalStorage.setString(PERSISTENCY_KEY_ADJUST_AD_ID, mAdId);

        var userProperties: MutableMap<String, String> = HashMap<String, String>()
        mAdId?.let {
            userProperties.put("adjustId", it)
        }

        mAnalytics?.setUserProperties(userProperties);
    }

    /**
     * True only for the CHILDREN and MIXED_CHILDREN audiences. A missing privacy service counts as
     * not kids.
     */
    private fun shouldSetPlayStoreKids(): Boolean {
        val audienceMode = mPrivacySettings?.audienceMode;
        return (audienceMode != null && (audienceMode == AudienceMode.CHILDREN || audienceMode == AudienceMode.MIXED_CHILDREN))
    }

    override fun forgetUser() {
        Log.d(TAG, "forgetUser::")
        com.adjust.sdk.Adjust.gdprForgetMe(mAppInfo.activity)
    }

    /**
     * Returns the enum constant's ordinal as text, so reordering TTPMMPType changes the value
     * reported.
     */
    override fun getMmpType(): String {
        return TTPMMPType.TTP_MMP_ADJUST.ordinal.toString()
    }

    override fun getNameForFirebaseUserProperty(): String {
        return "adjustId"
    }

    private fun generateSessionId(): String {
        return UUID.randomUUID().toString();
    }

    /**
     * A resume within the same session keeps the current id and creates one only if none exists
     * yet. A new session always gets a fresh UUID. The id is updated even before the SDK starts.
     */
    override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
        Log.d(TAG, "onResume")
        if (!TTPSessionMgr.isNewSession(sessionState)) {
            if(!this::mSessionId.isInitialized || mSessionId.isNullOrEmpty()) {
                mSessionId = generateSessionId()
            }
        } else {
            mSessionId = generateSessionId()
        }
        if (!mSdkInitialized) {
            return;
        }
        com.adjust.sdk.Adjust.onResume()
        extractIntentDeepLink()
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
        if (!mSdkInitialized) {
            return;
        }
        com.adjust.sdk.Adjust.onPause()
    }

    /**
     * A purchase needs the SDK started, an internet connection and a non-kids audience. Each
     * failing check logs its reason and returns false.
     */
    private fun shouldReportPurchase(): Boolean {
        if (!mSdkInitialized) {
            Log.d(TAG, "shouldReportPurchase:: can't report purchase since adjust sdk is not initialized")
            return false;
        }
        if (!mConnectivityManager.isConnectedToTheInternet()) {
            Log.d(TAG, "shouldReportPurchase:: can't log event since there is no the Internet Connection")
            return false;
        }

        val kids = shouldSetPlayStoreKids()
        Log.d(TAG, "shouldReportPurchase: " + !kids)

        return !kids;
    }

    /**
     * Sends attribution as event code 3 in the af-prefixed field layout. A null or empty network
     * becomes "ORGANIC", a NaN cost amount becomes an empty string, and any exception is logged
     * and swallowed.
     */
    @SuppressLint("TTP-Logging-Detector")
    private fun reportAttributionEventToDDNA(data: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToDDNA")
        if (mAnalytics == null) {
            return;
        }
        try {
            // Treated as a Facebook install only when the install referrer for it is non-empty.
            val isFb = !(data.fbInstallReferrer.isNullOrEmpty())

            val jsonObject: JSONObject? = JSONObject()
            val source: String = if (data.network.isNullOrEmpty()) "ORGANIC" else data.network;

            jsonObject?.put("acquisitionChannel", source);
            jsonObject?.put("afKeywords", "");
            jsonObject?.put("afAttrStatus", "");
            jsonObject?.put("afAttrMessage", "");
            jsonObject?.put("afAttrMediaSource", source);
            jsonObject?.put("afAttrCampaign", data.campaign.orEmpty());
            jsonObject?.put("afAttrSiteID", "");
            jsonObject?.put("afAttrSub1", data.creative.orEmpty());
            jsonObject?.put("afAttrSub2", data.clickLabel.orEmpty());
            jsonObject?.put("afAttrSub3", if(!data.costAmount.isNaN()) data.costAmount else "");
            jsonObject?.put("afAttrSub4", data.costCurrency.orEmpty());
            jsonObject?.put("afAttrSub5", "");
            jsonObject?.put("afAttrClickTime", "");
            jsonObject?.put("afAttrInstallTime", "");
            jsonObject?.put("afAttrAgency", "");
            jsonObject?.put("afAttrCostModel", data.costType.orEmpty());
            jsonObject?.put("afAttrIsFacebook", isFb);
            jsonObject?.put("adName", "");
            jsonObject?.put("afAttrAdgroupName", data.adgroup.orEmpty());
            jsonObject?.put("afAttrAdgroupID", "");
            jsonObject?.put("afAttrCampaignID", "");
            jsonObject?.put("afAttrAdsetName", data.trackerName.orEmpty());
            jsonObject?.put("afAttrAdsetID", data.trackerToken.orEmpty());
            jsonObject?.put("afAttrAdID", data.adid.orEmpty());

            mAnalytics.logEvent(3, "appsFlyerAttribution", jsonObject, false, true, true)
        } catch (ex: Exception) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + ex.message)
        }
    }

    /**
     * Sets the "sot" ad-request keyword first, so it is applied even without analytics. Then it
     * logs event code 4 and sets the uaMediaSource and uaCampaign user properties.
     */
    @SuppressLint("TTP-Logging-Detector")
    private fun reportAttributionEventToFirebase(data: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToFirebase")
        val source: String = if (data.network.isNullOrEmpty()) "ORGANIC" else data.network;
        adsManager?.setKeywordForRequest("sot", source)
        if (mAnalytics == null) {
            return;
        }
        try {
            var attributionData: JSONObject? = JSONObject()
            val additionalAttributionData: JSONObject? = JSONObject()
            var userProperties: MutableMap<String, String> = HashMap<String, String>()

            val campaign = data.campaign.orEmpty()
            attributionData?.put("afAttrMediaSource", source)
            attributionData?.put("afAttrCampaign", campaign);
            attributionData?.put("afAttrAdsetName", data.trackerName.orEmpty());
            // This payload maps fields differently from the code-3 payload: cost type goes to
            // adName, click label to afAttrSub5, currency to afAttrAgency and cost amount to
            // afAttrCampaignID.
            attributionData?.put("adName", data.costType.orEmpty());
            attributionData?.put("afAttrSiteID", "")
            attributionData?.put("acquisitionChannel", "")
            attributionData?.put("afKeywords", "")
            attributionData?.put("afAttrSub1", data.creative.orEmpty())
            attributionData?.put("afAttrSub5", data.clickLabel.orEmpty())
            attributionData?.put("afAttrAgency", data.costCurrency.orEmpty())
            attributionData?.put("afAttrCampaignID", if (!data.costAmount.isNaN()) data.costAmount else "")
            attributionData?.put("afAttrAdsetID", data.trackerToken.orEmpty())
            attributionData?.put("afAttrAdID", data.adid.orEmpty())
            attributionData?.put("afAttrAdgroupName", data.adgroup.orEmpty())
            attributionData?.put("afAttrAdgroupID", "")
            attributionData?.put("sessionId", mSessionId)
            attributionData?.put("mmp", "adjust")

            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=${attributionData}")
            additionalAttributionData?.put("cost_cents_USD", "")
            additionalAttributionData?.put("af_cpi", "")
            additionalAttributionData?.put("is_first_launch", "")
            additionalAttributionData?.put("af_ad_type", "")
            additionalAttributionData?.put("af_status", "")
            additionalAttributionData?.put("af_message", "")
            additionalAttributionData?.put("af_sub2", "")
            additionalAttributionData?.put("af_sub3", "")
            additionalAttributionData?.put("af_sub4", "")
            additionalAttributionData?.put("af_video_total_length", "")
            additionalAttributionData?.put("af_video_played_length", "")
            additionalAttributionData?.put("af_playable_played_length", "")
            additionalAttributionData?.put("af_ad_time_viewed", "")
            additionalAttributionData?.put("sessionId", mSessionId)

            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=${additionalAttributionData}")
            userProperties.put("uaMediaSource", source)
            userProperties.put("uaCampaign", campaign)

            Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties $userProperties")
            mAnalytics.logEvent(4, "appsFlyerAttribution", attributionData, false, true, true);
            mAnalytics.setUserProperties(userProperties)
        } catch (ex: Exception) {
            Log.e(TAG, "failed to send attribution data to firebase. Exception - " + ex.message)
        }
    }

    /**
     * Marks attribution as reported before sending, which stops the polling task. Each call from
     * the change callback sends both payloads again.
     */
    private fun reportAttributionEvent(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEvent::$attributionData")
        mAttributionReported = true
        reportAttributionEventToDDNA(attributionData)
        reportAttributionEventToFirebase(attributionData)
    }

    /**
     * Checks whether the SDK is started and the device is online, logging which check failed.
     */
    private fun initializedAndConnected(): Boolean {
        if(!mSdkInitialized){
            Log.d(TAG, "initializedAndConnected::sdk is not initialized")
            return false;
        }
        if (!mConnectivityManager.isConnectedToTheInternet()) {
            Log.d(TAG, "initializedAndConnected::there is no the Internet Connection");
            return false;
        }
        return true;
    }

    private fun logAdjustEventForAutomation(eventName: String, params: JSONObject?) {
        Log.d(TAG, "event sent = $eventName. params = $params")
    }

    /************************* Adjust listeners *************************/
    override fun onFinishedSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess) {
        // The response's adid is stored as given, even when null, and then published. Publishing
        // also stops the id timer.
        Log.d(TAG, "onFinishedSessionTrackingSucceeded::$sessionSuccessResponseData")
        mAdId = sessionSuccessResponseData.adid;
        setUserProperties();
    }

    override fun onFinishedSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure) {
        Log.d(TAG, "onFinishedSessionTrackingFailed::$sessionFailureResponseData")
        // A failed session is used only when it still carries an adid.
        if (sessionFailureResponseData.adid.isNullOrEmpty()) {
            return;
        }

        mAdId = sessionFailureResponseData.adid;
        setUserProperties();
    }

    override fun onAttributionChanged(attributionData: AdjustAttribution) {
        Log.d(TAG, "onAttributionChanged:$attributionData")
        reportAttributionEvent(attributionData)
    }

    override fun onFinishedEventTrackingSucceeded(eventSuccessResponseData: AdjustEventSuccess) {
        Log.d(TAG, "onFinishedEventTrackingSucceeded::$eventSuccessResponseData")
    }

    override fun onFinishedEventTrackingFailed(eventFailureResponseData: AdjustEventFailure) {
        Log.d(TAG, "onFinishedEventTrackingFailed::$eventFailureResponseData")
    }

    /**
     * Forwards the deferred link to Unity. Returning false tells the Adjust SDK not to open the
     * link itself.
     */
    override fun launchReceivedDeeplink(deeplink: Uri?): Boolean {
        Log.d(TAG, "launchReceivedDeeplink::$deeplink")
        if (deeplink != null && mAdjustDelegate != null) {
            mAdjustDelegate!!.onAdjustDeeplinkReceived(deeplink.toString())
        }
        return false;
    }

    override fun reportPurchase(price: Float, currency: String?) {
        reportPurchase(price, currency, null);
    }

    /**
     * Checks run in this order: purchase token, then shouldReportPurchase, then zero price, then
     * missing currency. A negative price is not rejected.
     */
    override fun reportPurchase(price: Float, currency: String?, productId: String?) {
        Log.d(TAG, "reportPurchase: price=$price currency=$currency productId=$productId")
        if (mPurchaseEventToken.isEmpty()) {
            Log.d(TAG, "reportPurchase: Can't report purchase since purchaseEventToken is empty")
            return;
        }

        if (!shouldReportPurchase()) {
            return;
        }

        if (price == 0f) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since price is zero")
            return;
        }

        if (currency.isNullOrEmpty()) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since currency is missing")
            return;
        }

        val jsonObject = JSONObject()
        jsonObject.put("eventToken", mPurchaseEventToken)
        jsonObject.put("price", price)
        jsonObject.put("currency", currency)
        logAdjustEventForAutomation("reportPurchase", jsonObject)
        TTPEventsFileHandler.getInstance().writeEvent("reportPurchase", "Adjust", jsonObject)
        val event = AdjustEvent(mPurchaseEventToken)
        // The Float price is widened to Double, so 0.99f is sent as 0.9900000095367432.
        event.setRevenue(price.toDouble(), currency)
        com.adjust.sdk.Adjust.trackEvent(event)
    }

    /**
     * Reads the app-id string resource from the activity. It returns an empty string when there is
     * no activity or resources, and an empty value means initAdjust does not set it on the config.
     */
    private fun getMetaAppIdFromStrings(serviceMap : TTPServiceManager.ServiceMap): String{
        val activity = serviceMap.getService(TTPAppInfo::class.java).activity;
        if (activity == null || activity.resources == null) {
            return "";
        }
        return activity.resources.getString(R.string.facebook_application_id)
    }

    /**
     * Turns each top-level key of the params JSON into a callback parameter with a string value.
     * For example, {"level":3} gives level="3", and nested objects and arrays are added as their
     * JSON text.
     */
    private fun createAdjustEvent(eventToken: String, params: String) : AdjustEvent{
        val event = AdjustEvent(eventToken)
        val jsonObject: JSONObject?
        try {
            jsonObject = JSONObject(params)
        } catch (e: JSONException) {
            e.printStackTrace()
            return event
        }
        val keys: Iterator<String>? = jsonObject?.keys()
        if (keys != null) {
            while (keys.hasNext()) {
                val key = keys.next()
                event.addCallbackParameter(key, jsonObject.get(key).toString())
            }
        }
        return event
    }
    /************************* Unity methods *************************/
    @Keep
    fun logNonRevenueEventUnity(eventToken: String, params: String) {
        // Invalid params JSON is only logged, and the event is still written and tracked with
        // empty parameters. The token is added to paramsJson after the file write, so the file
        // record does not include it.
        Log.d(TAG, "logEvent::$eventToken params=$params")
        var paramsJson = JSONObject()
        try {
            paramsJson = JSONObject(params);
        }
        catch( exception : JSONException) {
            Log.d(TAG, "logNonRevenueEventUnity:$exception")
        }
        TTPEventsFileHandler.getInstance().writeEvent(eventToken, "Adjust", paramsJson)
        paramsJson.put("eventToken", eventToken)
        logAdjustEventForAutomation("logNonRevenueEventUnity", paramsJson)

        com.adjust.sdk.Adjust.trackEvent(
            createAdjustEvent(eventToken, params)
        )
    }

    @Keep
    fun logEventUnity(eventToken: String, params: String, revenue: Float, currency: String) {
        Log.d(TAG, "logEvent::$eventToken params=$params revenue=$revenue currency=$currency")
        var paramsJson = JSONObject()
        try {
            paramsJson = JSONObject(params);
        }
        catch( exception : JSONException) {
            Log.d(TAG, "logEventUnity:$exception")
        }
        // Revenue and currency are added before the file write, so they are recorded there. They
        // are not callback parameters, because createAdjustEvent parses the raw params string.
        paramsJson.put("revenue", revenue.toDouble())
        paramsJson.put("currency", currency)
        TTPEventsFileHandler.getInstance().writeEvent(eventToken, "Adjust", paramsJson)
        paramsJson.put("eventToken", eventToken)
        logAdjustEventForAutomation("logEventUnity", paramsJson)

        val event = createAdjustEvent(eventToken, params);
        // Revenue is attached only when positive. Zero or negative revenue sends a plain event.
        if (revenue > 0) {
            event.setRevenue(revenue.toDouble(), currency)
        }
        com.adjust.sdk.Adjust.trackEvent(event)
    }

    private fun reportAdViewUnity(
        mediation: Int, revenue: Float, currency: String?,
        type: String?, network: String?, networkPlacement: String?,
        placement: String?, creativeIdentifier: String?
    ) {

        val ilrdData =  TTPILRDData(revenue.toDouble(), currency, creativeIdentifier)
        ilrdData.setAdditionalILRDData(networkPlacement, placement)
        // Mediation code 0 maps to ADMOB, and every other value maps to MAX.
        val mediationType = if (mediation == 0) TTPMediationType.ADMOB else TTPMediationType.MAX
        reportAdView(mediationType, type, network, ilrdData)
    }

    /**
     * Returns the same value as getAdjustId: "NA" when no id exists yet.
     */
    override fun getAppsflyerId(): String {
        return if (mAdId != null) mAdId.orEmpty() else "NA"
    }

    /**
     * Only logs the call and the readiness diagnostics, and returns false in every case.
     */
    override fun logEvent(log: String, params: JSONObject?): Boolean {
        Log.d(TAG, "logEvent::$log params=$params")
        initializedAndConnected();
        return false;
    }

    /**
     * Checks run in this order: the ad-view config flag, then the kids audience, then SDK start. A
     * null network or null ILRD field becomes "NA" in both the file record and the partner
     * parameters.
     */
    override fun reportAdView(
        mediation: TTPMediationType,
        type: String?,
        network: String?,
        ilrdData: TTPILRDData?
    ) {
        Log.d(TAG, "reportAdView:$mediation type=$type network=$network ilrdData=$ilrdData")
        if (!mSendAfAdView) {
            Log.d(TAG, "reportAdView called for $type but configured to not send - ignoring")
            return;
        }

        if (shouldSetPlayStoreKids()) {
            Log.d(TAG, "Cant report ad view since we are in children mode")
            return
        }
        if(!mSdkInitialized){
            Log.d(TAG, "reportAdView::sdk is not initialized will not report ad revenue")
            return;
        }
        // ADMOB uses the "admob_sdk" source, and any other mediation type uses the second source
        // string.
        val source: String = if(mediation === TTPMediationType.ADMOB) "admob_sdk" else "applovin_max_sdk";

        val jsonObject = JSONObject()
        jsonObject.put("mediationType", source)
        jsonObject.put("revenue", ilrdData?.getRevenue())
        jsonObject.put("currency", ilrdData?.getCurrency())
        jsonObject.put("adRevenueUnit", type)
        jsonObject.put("adRevenueNetwork", network ?: "NA")
        jsonObject.put("AdFormat", type)
        jsonObject.put("NetworkName", network ?: "NA")
        jsonObject.put("NetworkPlacement", ilrdData?.getNetworkPlacement() ?: "NA")
        jsonObject.put("Placement", ilrdData?.getPlacement() ?: "NA")
        jsonObject.put("CreativeIdentifier", ilrdData?.getCreativeIdentifier() ?: "NA")

        logAdjustEventForAutomation("reportAdView", jsonObject)
        TTPEventsFileHandler.getInstance().writeEvent("reportAdView", "Adjust", jsonObject)

        val event = AdjustAdRevenue(source);
        // Revenue and currency come from ilrdData and are both null when ilrdData is null.
        event.setRevenue(ilrdData?.getRevenue(), ilrdData?.getCurrency())
        event.setAdRevenueUnit(type);
        event.setAdRevenueNetwork(network ?: "NA");
        event.addPartnerParameter("AdFormat", type)
        event.addPartnerParameter("NetworkName", network ?: "NA")
        event.addPartnerParameter("NetworkPlacement", ilrdData?.getNetworkPlacement() ?: "NA")
        event.addPartnerParameter("Placement", ilrdData?.getPlacement() ?: "NA")
        event.addPartnerParameter("CreativeIdentifier", ilrdData?.getCreativeIdentifier() ?: "NA")
        com.adjust.sdk.Adjust.trackAdRevenue(event);
    }

    /**
     * Only logs, because no accumulated ad-revenue event is sent through Adjust.
     */
    override fun reportAccumulatedAdRevenue(revenue: Float) {
        Log.d(TAG, "reportAccumulatedAdRevenue: feature not available for Adjust")
    }

    /**
     * Returns "NA" only when no id is held. An empty id is returned as an empty string.
     */
    override fun getAdjustId(): String {
        return if (mAdId != null) mAdId.orEmpty() else "NA"
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("5.2.0.023.1")
    }

    override fun isAdjustIncluded(): Boolean {
        return true
    }
}

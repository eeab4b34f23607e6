/*
 * Helpers that play the host around the AdMob ad classes in Robolectric tests. They build an
 * activity, a started service map with chosen services registered over it, and proxy services that
 * answer only named methods. They also provide listeners that turn each callback into one log
 * line, and reflection hooks that read and fire the pending retry on an object's caching timer.
 * The test classes call clearStandIns after each test so the shared static tables start empty.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewarded.RewardItem
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.lang.reflect.Proxy
import java.util.Timer
import java.util.TimerTask

// The host's side of the ad classes in tests: its activity, services and listeners.

fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).create().get()

/** The service map a started SDK hands out, with the given services added (they replace the plug-ins'). */
fun adServices(vararg services: Any): TTPServiceManager.ServiceMap {
    // An empty JSON config is enough for setup to complete and hand out a map.
    val manager = TTPServiceManager(hostActivity(), JSONObject())
    var map: TTPServiceManager.ServiceMap? = null
    // The listener is added before setup() so that it catches the finished map; it has to have
    // fired by the time setup() returns, or the final map!! throws.
    manager.addSetupListener { map = it }
    manager.setup()
    // Each service is registered under the first interface its class declares. A proxy from
    // service() therefore lands under the type it was made for. A class that declares no interface
    // throws here.
    services.forEach { s ->
        @Suppress("UNCHECKED_CAST")
        manager.registerService(s.javaClass.interfaces[0] as Class<Any>, s)
    }
    return map!!
}

/** A host service whose named methods give the answers; the ad classes call no others. */
fun <T> service(type: Class<T>, vararg answers: Pair<String, Any?>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> mapOf(*answers)[m.name] })

/**
 * Only getPrivacyMap answers, giving both flags as "true" or "false" strings. Any other
 * PrivacySettings method gets null from the proxy, so a call that returns a primitive boolean
 * would throw when the null is unboxed.
 */
fun privacy(gotConsent: Boolean, ccpa: Boolean) = service(PrivacySettings::class.java,
    "getPrivacyMap" to mapOf("gotConsent" to "$gotConsent", "isCcpaJurisdiction" to "$ccpa"))

/**
 * The id "af-1" is what the postback tests expect as attribution platform id, whichever label
 * isAdjustIncluded chooses.
 */
fun appsFlyer(adjust: Boolean) = service(AppsFlyer::class.java, "isAdjustIncluded" to adjust, "getAppsflyerId" to "af-1")

/**
 * Empties the shared static tables the tests fill per ad unit, and the list of tracked postbacks,
 * so one test's setup cannot leak into the next.
 */
fun clearStandIns() {
    LoadAdError.NO_FILL_AD_UNITS.clear()
    ResponseInfo.BY_AD_UNIT.clear()
    AdValue.BY_AD_UNIT.clear()
    RewardItem.BY_AD_UNIT.clear()
    MBridgeRevenueManager.TRACKED.clear()
}

/**
 * Prints the four fields the assertions compare. A null precision or ad unit prints as "null", and
 * an empty currency leaves two spaces, as in "ilrd 0.0  UNKNOWN null".
 */
private fun TTPILRDData.text() = "ilrd $revenue $currency $precision $adUnitId"

/** Writes down what the ad classes report, one line per call. */
class InterstitialEvents : TTPInterstitialAdListener, TTPEarnedRewardListener {
    /**
     * Lines are appended in arrival order, so comparing whole lists checks order as well as
     * presence.
     */
    val log = mutableListOf<String>()
    override fun sendAdRequest(key: String, adRequestId: String, clientData: Double?, cpm: Double?) { log += "request" }
    override fun onLoaded(ad: TTPAd, revenue: Double?, network: String?, fromCache: Boolean, clientData: Double?, cpm: Double?) { log += "loaded" }
    override fun onFailedToLoad(ad: TTPAd, error: String, key: String?, isFailedToLoadAll: Boolean, clientData: Double?, cpm: Double?) { log += "failed $error" }
    override fun onAdIsReady(network: String) { log += "ready" }
    override fun onAdIsNotReady(error: String, network: String) { log += "not ready" }
    override fun disableAd() { log += "disabled" }
    override fun onShown(ad: TTPAd) { log += "shown" }
    override fun onClick(ad: TTPAd) { log += "click" }
    override fun onClosed(ad: TTPAd) { log += "closed" }
    override fun onShowFailed(ad: TTPAd, error: String, key: String) { log += "show failed $error" }
    /**
     * This overload logs only the provider string, behind the same "show failed" prefix as the
     * three-argument one.
     */
    override fun onShowFailed(adProvider: String) { log += "show failed $adProvider" }
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, requestID: String?, clientData: Double?, cpm: Double?) { log += ilrdData.text() }
    override fun onAdRevenuePaid(ttpAd: TTPAd, data: TTPILRDData) { log += "paid" }
    override fun onAdRevenueReceived(revenue: Double) { log += "revenue" }
    /**
     * Logging the network lets a test check that the serving network reaches the reward, e.g.
     * "reward 5 coins admob-vungle".
     */
    override fun onUserEarnedReward(count: Int, type: String, network: String) { log += "reward $count $type $network" }
}

/**
 * Same recording as InterstitialEvents, except that "loaded" carries the location and the key
 * arguments are nullable.
 */
class RewardedEvents : TTPRewardedAdsListener, TTPEarnedRewardListener {
    val log = mutableListOf<String>()
    override fun sendAdRequest(key: String?, adRequestId: String?, clientData: Double?, cpm: Double?) { log += "request" }
    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String, fromCache: Boolean, clientData: Double?, cpm: Double?) { log += "loaded $location" }
    override fun onFailedToLoad(ad: TTPAd, error: String, location: String?, isFailedToLoadAll: Boolean, fromCache: Boolean, clientData: Double?, cpm: Double?) { log += "failed $error" }
    override fun onAdIsReady(network: String) { log += "ready" }
    override fun onAdIsNotReady(error: String, network: String) { log += "not ready" }
    override fun onAdRevenueReceived(revenue: Double) { log += "revenue" }
    override fun onShown(ad: TTPAd) { log += "shown" }
    override fun onClick(ad: TTPAd) { log += "click" }
    override fun onClosed(ad: TTPAd) { log += "closed" }
    override fun onShowFailed(ad: TTPAd, error: String, key: String?) { log += "show failed $error" }
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, requestID: String?, clientData: Double?, cpm: Double?) { log += ilrdData.text() }
    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) { log += "paid" }
    override fun disableAd() { log += "disabled" }
    override fun onUserEarnedReward(count: Int, type: String, network: String) { log += "reward $count $type $network" }
}

// Retries wait on an object's java.util.Timer field "cachingTimer" (real time): tests read its one
// pending task and run it at once instead of waiting (the pom opens java.util for this).
fun cachingTimer(owner: Any): Timer? = generateSequence<Class<*>>(owner.javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.find { it.name == "cachingTimer" } }.apply { isAccessible = true }.get(owner) as Timer?
private fun pendingRetry(owner: Any): TimerTask {
    // Timer has no public way to list scheduled tasks, so its private queue is read by reflection.
    // A retry has to be pending: with no timer, or an empty queue, the reflection or the non-null
    // cast throws.
    val queue = Timer::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(cachingTimer(owner))
    // getMin gives the earliest scheduled task, which is the retry while only one is queued.
    return queue.javaClass.getDeclaredMethod("getMin").apply { isAccessible = true }.invoke(queue) as TimerTask
}
/**
 * Rounds the remaining time up to whole seconds: a 2 s retry read 10 ms after scheduling leaves
 * 1,990 ms, and (1990 + 999) / 1000 = 2.
 */
fun retryDelaySeconds(owner: Any) = (pendingRetry(owner).scheduledExecutionTime() - System.currentTimeMillis() + 999) / 1000
/**
 * Runs the retry now on the test thread instead of waiting for it.
 */
fun runRetry(owner: Any) {
    val task = pendingRetry(owner)
    // Cancelling first stops the same task from also firing later. A cancelled Timer refuses new
    // tasks, so a retry that schedules again has to do it on a new timer, and later reads find
    // that new timer.
    cachingTimer(owner)!!.cancel()
    task.run()
    // Drains whatever the retry posted to the main looper before the caller looks at the log.
    idleMainLooper()
}

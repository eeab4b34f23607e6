/*
 * Drives the SDK the way a host would, on a Robolectric activity, and prints what each step
 * produces. It creates TTPServiceManager with a small JSON configuration, registers a Unity
 * messenger and a printing Analytics, and takes the ServiceMap from the setup listener. Then it
 * sends an event and a purchase through the Adjust service, loads and shows an interstitial and a
 * rewarded ad, gives the revenue tracker an ad show and opens a store page. The order matters:
 * `services` exists only after setup(), and each load is followed by idleMainLooper, which runs
 * the work queued on the main looper before isLoaded is read.
 */
package com.caltavia.ttplugins.example

import android.app.Activity
import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppLauncher
import com.caltavia.ttplugins.core.interfaces.Adjust
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.tt_plugins_adjust.TTPAdjustImpl
import android.os.Bundle
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewarded.RewardItem
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.lang.reflect.Proxy

/**
 * The example: the SDK started and used as the Unity side would, on Robolectric's Android, with
 * the ads answered by the Google Mobile Ads stand-in and Adjust by its stand-in. Not a test: run it
 * with `mvn -B -Pexample test` (README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /** A host-side object that prints each call made on it. */
    private fun <T> printing(type: Class<T>, name: String): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val shown = args.orEmpty().map { if (it is TTPAd) it.adNetwork else if (it is TTPILRDData) "ILRD ${it.revenue} ${it.currency}" else it }
        // Arguments arrive already mapped: a TTPAd prints as its adNetwork, TTPILRDData as its
        // revenue and currency, and anything else as itself.
        println("  $name.${method.name}(${shown.joinToString()})")
        // A method that returns a primitive boolean cannot be given null, so Boolean methods get
        // false and every other method gets null.
        if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    })

    @Test
    fun run() {
        // Only onCreate runs here; start and resume wait until TTPServiceManager has built
        // TTPAppLifeCycleMgr, so its lifecycle callback sees the resume.
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        // The whole object goes to TTPAdjustImpl as its global config, and TTPConfiguration hands
        // out its sections; a missing section would read as an empty object.
        val config = JSONObject("""{"adjust": {"adjustToken": "example-token", "adjustPurchaseEventToken": "purchase-token"},
            "additionalConfig": {"attrWindow": "D7"}}""")

        println("== start")
        // The constructor makes the core services, points TTPEventsFileHandler at the activity's
        // files folder and registers the lifecycle and connectivity hooks.
        val manager = TTPServiceManager(activity, config)
        // Registered before setup(), because setup() is where the plug-ins are made and handed the
        // service map.
        manager.registerService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, message -> println("  Unity <- $method: $message") })
        manager.registerService(Analytics::class.java, printing(Analytics::class.java, "analytics"))
        lateinit var services: TTPServiceManager.ServiceMap
        // setup() calls its listeners before it returns, so `services` is assigned by the next
        // line; reading it any earlier throws UninitializedPropertyAccessException.
        manager.addSetupListener { services = it }
        manager.setup()
        // This is the activity's first resume after the lifecycle manager was made, so
        // TTPSessionMgr reports NEW_SESSION to the lifecycle listeners.
        controller.start().resume()
        // The safe call prints null for the token when no config was recorded.
        println("  Adjust started: ${com.adjust.sdk.Adjust.started} time(s), token ${com.adjust.sdk.Adjust.config?.appToken}")

        // setup() registers a TTPAdjustImpl under Adjust, so the cast holds; a different service
        // registered there would throw ClassCastException.
        val adjust = services.getService(Adjust::class.java) as TTPAdjustImpl
        println("== a Unity event through logEventUnity")
        adjust.logEventUnity("level-token", """{"level": 3}""", 0.5f, "USD")
        // last() reads the event just tracked, so each section prints its own event.
        com.adjust.sdk.Adjust.events.last().let { println("  tracked ${it.token} revenue ${it.revenue} ${it.currency} ${it.callbackParameters}") }

        println("== a purchase")
        adjust.reportPurchase(1.99f, "USD", "coins")
        com.adjust.sdk.Adjust.events.last().let { println("  tracked ${it.token} revenue ${it.revenue} ${it.currency}") }

        println("== an interstitial loaded and shown")
        // The map key must equal the ad unit string passed to loadAd below.
        AdValue.BY_AD_UNIT["example-interstitial"] = AdValue(3, 20_000, "USD")
        val interstitial = TTPInterstitialAdImpl(services)
        interstitial.setAdListener(printing(TTPInterstitialAdListener::class.java, "interstitialListener"))
        interstitial.loadAd("example-interstitial")
        // Without this, queued main-looper work would not have run yet.
        idleMainLooper()
        println("  loaded: ${interstitial.isLoaded}")
        interstitial.show(activity)

        println("== a rewarded video cached and shown")
        // Both keys must match the string given to setKey below.
        RewardItem.BY_AD_UNIT["example-rewarded"] = RewardItem(10, "coins")
        // As a worked case, TTPUtils.convertAdMobMedName turns this adapter class name into
        // "admob": the last segment AdMobAdapter is lowercased to admobadapter, and "adapter" is
        // removed.
        ResponseInfo.BY_AD_UNIT["example-rewarded"] = ResponseInfo("example-response", "com.google.ads.mediation.admob.AdMobAdapter", null, listOf(), Bundle())
        val rewarded = TTPRewardedVideoManagerImpl(services, printing(TTPRewardedAdsListener::class.java, "rewardedListener"))
        // The key is set before startCaching so that caching has a unit to load.
        rewarded.setKey("example-rewarded")
        rewarded.startCaching()
        idleMainLooper()
        println("  loaded: ${rewarded.isLoaded(null)}")
        val network = rewarded.show("main-menu", object : TTPEarnedRewardListener {
            override fun onUserEarnedReward(count: Int, type: String, network: String) = println("  reward: $count $type from $network")
        })
        // Lets queued main-looper work, such as show callbacks, run before the network is printed.
        idleMainLooper()
        println("  shown on: $network")

        println("== an ad show in the revenue tracker")
        // 0.02 is the revenue passed for the interstitial show.
        services.getService(RevenueTracker::class.java).trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.02f)

        println("== a store page opened by TTPAppLauncher")
        TTPAppLauncher().OpenAppImpl("google", "com.example.othergame", null, activity)
        // nextStartedActivity takes the next recorded started intent, or null when none was
        // started, which prints "opened: null".
        println("  opened: ${shadowOf(activity).nextStartedActivity?.data}")
    }
}

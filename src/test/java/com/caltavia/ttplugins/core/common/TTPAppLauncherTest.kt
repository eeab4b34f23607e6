/*
 * Tests the launcher's OpenAppImpl, which picks what to open from a store name, a package and a
 * link. No package and no link opens the app's own store page ("rate us", google only). An
 * installed package is launched, and a missing one falls back to the link or to a store page. The
 * tests register handlers with the shadow package manager, then read the intent that was started.
 * One test routes the HTTP traffic of a tracking link through a local socket to check the request
 * it sends.
 */
package com.caltavia.ttplugins.core.common

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Web store-page prefix. The expected URLs append the package to it.
 */
private const val PLAY = "https://play.google.com/store/apps/details?id="

@RunWith(RobolectricTestRunner::class)
class TTPAppLauncherTest {
    private val app = Robolectric.buildActivity(Activity::class.java).setup().get() // the host's Activity

    /**
     * Each call builds a new launcher, so no state carries over between opens.
     */
    private fun open(store: String?, pkg: String?, link: String?) = TTPAppLauncher().OpenAppImpl(store, pkg, link, app)
    /**
     * Pops the next intent the activity started, or null if nothing was started.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity
    private fun info(pkg: String, default: Boolean) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        isDefault = default
    }
    /**
     * Registers a resolver match for the intent. With default = true, it is the match the system
     * would pick without asking.
     */
    private fun handler(intent: Intent, pkg: String, default: Boolean = false) =
        shadowOf(app.packageManager).addResolveInfoForIntentNoDefaults(intent, info(pkg, default))

    @Test fun rateUsOpensMarketPageElsePlayPage() {
        open("google", null, null)
        assertEquals("market://details?id=${app.packageName}", next()!!.dataString)
        shadowOf(app.application).checkActivities(true) // no market handler: startActivity throws
        handler(Intent(Intent.ACTION_VIEW, Uri.parse(PLAY + app.packageName)), "browser", default = true)
        open("google", null, null)
        assertEquals(PLAY + app.packageName, next()!!.dataString)
        // The application context is passed instead of the activity, so the intent is started on
        // the application.
        TTPAppLauncher().OpenAppImpl("google", null, null, app.application) // from outside an activity, in a new task
        assertEquals(PLAY + app.packageName, shadowOf(app.application).nextStartedActivity.dataString)
        open("amazon", null, null) // rate us is for the google store only
        assertNull(next())
    }

    @Test fun installedPackageIsLaunched() {
        handler(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other"), "com.other")
        // The launcher is used because the package resolves. The link is ignored, and the intent
        // names com.other.Main.
        open("google", "com.other", "example.com")
        val intent = next()!!
        assertEquals(ComponentName("com.other", "com.other.Main"), intent.component)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun linkOpensWithHttpAddedWhenPackageIsMissing() {
        open("google", "com.missing", "example.com/page")
        assertEquals("http://example.com/page", next()!!.dataString)
    }

    @Test fun appsFlyerLinkOpensPlayPageAndSendsTrackingRequest() {
        // A one-connection local socket on a free port stands in as the HTTP proxy. It reads one
        // request line and answers 200 with an empty body.
        val proxy = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val requestLine = ArrayBlockingQueue<String>(1)
        thread {
            proxy.accept().use {
                requestLine.add(it.getInputStream().bufferedReader().readLine())
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        val keys = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")
        val saved = keys.associateWith { System.getProperty(it) }
        // Points both HTTP and HTTPS proxy properties at the socket. The finally block restores
        // the saved values, or clears those that were unset.
        keys.forEach { System.setProperty(it, if (it.endsWith("Host")) "127.0.0.1" else "${proxy.localPort}") }
        try {
            open("google", null, "http://app.appsflyer.com/com.whatsapp?pid=x&c=y")
            // The link's path becomes the Play id, and its query "pid=x&c=y" is URL-encoded as the
            // referrer.
            assertEquals(PLAY + "com.whatsapp&referrer=pid%3Dx%26c%3Dy", next()!!.dataString)
            // The tracking request repeats the link with redirect=false&is_s2s=true added. Its
            // proxy-form request line is read, waiting up to 5 s.
            assertEquals("GET http://app.appsflyer.com/com.whatsapp?pid=x&c=y&redirect=false&is_s2s=true HTTP/1.1",
                requestLine.poll(5, TimeUnit.SECONDS))
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            proxy.close()
        }
    }

    @Test fun packageOnlyOpensGoogleOrAmazonStorePage() {
        open("google", "com.none", null)
        assertEquals(PLAY + "com.none", next()!!.dataString)
        open("amazon", "com.none", null)
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.none", next()!!.dataString)
        // An unknown store name with a missing package and no link starts nothing.
        open("other", "com.none", null)
        assertNull(next())
    }

    /**
     * With several non-default browsers, the intent is pinned to the first one registered, b1, and
     * marked BROWSABLE. Once one of them is default, the component is left null.
     */
    @Test fun severalHandlersPinTheFirstUnlessOneIsDefault() {
        val link = "http://example.com/a"
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        handler(view, "b1"); handler(view, "b2")
        open("google", null, link)
        next()!!.let {
            assertEquals(ComponentName("b1", "b1.Main"), it.component)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        handler(view, "b3", default = true)
        open("google", null, link)
        assertNull(next()!!.component)
    }
}

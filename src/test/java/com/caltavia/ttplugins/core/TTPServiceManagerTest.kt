/*
 * Tests that setup() on a service manager built from an activity and a JSON configuration
 * registers its built-in services alongside any service registered before setup. It then passes
 * the resulting ServiceMap exactly once to each setup listener. The configuration is exposed by
 * top-level key, and a type nobody registered gives null.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPGameTimeManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPServiceManagerTest {
    @Test
    fun startRegistersServicesAndTellsSetupListeners() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val messenger = TTPUnityMessenger { _, _ -> }
        val manager = TTPServiceManager(activity, JSONObject("""{"adjust":{"adjustToken":"tok"}}"""))
        // Registered before setup(), so the map handed to listeners must contain it.
        manager.registerService(TTPUnityMessenger::class.java, messenger)
        val heard = mutableListOf<TTPServiceManager.ServiceMap>()
        manager.addSetupListener { heard.add(it) }

        manager.setup()

        // single() also checks that the listener was called only once.
        val map = heard.single()
        assertSame(activity, map.getService(TTPAppInfo::class.java).activity)
        assertSame(manager, map.getService(TTPServiceManager::class.java))
        assertSame(messenger, map.getService(TTPUnityMessenger::class.java))
        assertEquals("tok", map.getService(TTPConfiguration::class.java).getConfiguration("adjust").optString("adjustToken"))
        listOf(TTPLocalStorage::class.java, TTPConnectivityManager::class.java, TTPAppLifeCycleMgr::class.java,
            TTPGameTimeManager::class.java).forEach { assertNotNull(it.simpleName, map.getService(it)) }
        // Analytics was never registered, so the lookup returns null rather than throwing.
        assertNull(map.getService(Analytics::class.java))
    }
}

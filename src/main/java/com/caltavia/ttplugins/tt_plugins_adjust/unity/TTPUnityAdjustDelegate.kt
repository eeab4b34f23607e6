/*
 * Forwards Adjust IDs and deeplinks to Unity; each method logs the value under TAG, then passes it
 * to the messenger with its own fixed message name.
 */
package com.caltavia.ttplugins.tt_plugins_adjust.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

internal class TTPUnityAdjustDelegate(private val mUnityMessenger: TTPUnityMessenger) {

    fun onAdjustIdReceived(adjustId: String) {
        Log.d(TAG, "onAdjustIdReceived: $adjustId")
        mUnityMessenger.unitySendMessage("OnAdjustIdReceived", adjustId)
    }

    /**
     * Logs the full URI before sending it to Unity.
     */
    fun onAdjustDeeplinkReceived(linkUri: String) {
        Log.d(TAG, "onAdjustDeeplinkReceived: uri=$linkUri")
        mUnityMessenger.unitySendMessage("OnAdjustDeeplinkReceived", linkUri)
    }

    companion object {
        private const val TAG = "TTPUnityAdjustDelegate"
    }
}

package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * The bridge to the Unity side, registered by the host.
 */
public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);
}

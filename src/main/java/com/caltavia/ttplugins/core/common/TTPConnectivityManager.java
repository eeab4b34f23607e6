/*
 * Wraps Android's ConnectivityManager. isConnectedToTheInternet is true only when there is an
 * active network and it is connected. A receiver registered at construction checks again on each
 * CONNECTIVITY_ACTION broadcast and gives the result to every listener added, so listeners learn
 * of changes and are not asked in advance.
 */
package com.caltavia.ttplugins.core.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's connectivity, from Android's ConnectivityManager. Each connectivity broadcast tells
 * the listeners whether the device is connected.
 */
public class TTPConnectivityManager {
    private final ConnectivityManager mConnectivityManager;
    private final List<Listener> mListeners = new ArrayList<>();

    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered on the application context, so the registration is tied to the application
        // and not to the context passed in.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Computed once per broadcast, so every listener gets the same value.
                boolean connected = isConnectedToTheInternet();
                for (Listener listener : mListeners) {
                    listener.onConnectivityChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnectedToTheInternet() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network reads as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }
}

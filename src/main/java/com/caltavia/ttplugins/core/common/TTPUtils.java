package com.caltavia.ttplugins.core.common;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class TTPUtils {
    private static final String TT_CLIENT_ID_KEY = "ttClientId";

    /**
     * This install's client id: a UUID made on first use and kept in local storage.
     */
    public static String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage.getString(TT_CLIENT_ID_KEY);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            localStorage.setString(TT_CLIENT_ID_KEY, clientId);
        }
        return clientId;
    }

    /**
     * The first three dot-separated parts of a build name, e.g. "5.2.0.023.1" gives "5.2.0".
     */
    public static String parseServiceVersion(String buildName) {
        String[] parts = buildName.split("\\.");
        return TextUtils.join(".", Arrays.copyOf(parts, Math.min(3, parts.length)));
    }

    /**
     * The network of an AdMob-mediated ad: "admob" for AdMob's own adapter, else "admob-" plus the
     * mediated network, named by the adapter class without "MediationAdapter" or "Adapter"
     * (e.g. com.google.ads.mediation.applovin.AppLovinMediationAdapter gives "admob-applovin").
     * Without an adapter class name, the ad source name names the network. Unity's adapter names
     * the network "unityads", as the cache list of the rewarded video manager does.
     */
    public static String convertAdMobMedName(String adapterClassName, String adSourceName) {
        String source = adapterClassName != null
                ? adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1)
                : String.valueOf(adSourceName);
        String network = source.toLowerCase(Locale.ROOT)
                .replace("mediationadapter", "")
                .replace("adapter", "")
                .replaceAll("[^a-z0-9]", "");
        if (network.equals("unity")) {
            network = "unityads";
        }
        return network.equals("admob") ? "admob" : "admob-" + network;
    }
}

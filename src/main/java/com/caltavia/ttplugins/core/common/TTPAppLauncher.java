/*
 * Opens another app, or its store page, from a store name, a package name and a link passed to
 * OpenAppImpl. With neither package nor link, it opens the host app's own Play Store page.
 * Otherwise it starts the installed package, or it builds a view intent for the link or for a
 * store URL and picks the activity that handles it. Tracking links are rewritten into a Play Store
 * link that carries their query as a referrer. The tracking link itself, marked for
 * server-to-server mode, is requested on a background thread by sendLinkToAppsFlyer. Errors on the
 * main path are caught and logged rather than thrown.
 */
package com.caltavia.ttplugins.core.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class TTPAppLauncher {
    private static final String TAG = "TTPAppLauncher";
    /**
     * The package id is appended directly to this prefix; it is used both for the store fallback
     * and for rewritten tracking links.
     */
    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

    public void OpenAppImpl(String store, String packageName, String link, Context context) {
        // This is the rate-us case only when both are null; if either one is set, the launch path
        // below runs.
        if (packageName == null && link == null) {
            // if no package name and no link it means that it is "rate us" button press action!
            if (context == null || store == null || !store.equals("google")) {
                Log.e(TAG, "Rate us call failed - context is " + (context == null ? "null" : "not null") +
                        ", store = " + store);
                return;
            }

            String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

            try {
                // The market: scheme is handled by an installed store app; if no activity takes
                // it, startActivity throws ActivityNotFoundException and the web page URL is
                // opened instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            return;
        }

        try {
            Intent launchIntent = null;
            if (packageName != null) {
                // getLaunchIntentForPackage gives null when the package is not installed or has no
                // launcher entry; that falls through to the link or store page.
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                return;
            }

            if (link != null && !link.isEmpty()) {
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "http://" + link;
                }

                //AppsFlyer links are sent to AppsFlyer in the background and opened as a play store link instead
                if (link.startsWith("https://app.appsflyer.com") || link.startsWith("http://app.appsflyer.com")) {
                    String appsflyerLink = link;
                    //set redirect=false param so AppsFlyer does not redirect to the play store
                    if (!appsflyerLink.contains("redirect=false")) {
                        appsflyerLink += "&redirect=false";
                    }

                    if (!appsflyerLink.contains("is_s2s=true")) {//if link was not already set to 's2s' mode lets remind it
                        appsflyerLink += "&is_s2s=true";
                    }

                    // Splitting the unmodified link keeps the two added parameters out of the
                    // referrer; a link without "?" is left as it is and no background request is
                    // sent.
                    String[] linkParts = link.split("\\?");
                    if (linkParts.length > 1) {//make sure url has proper structure of [url]?[query field]
                        String baseUrl = linkParts[0];//[url] part, ends with the package id
                        String referrer = linkParts[1];//we will insert it into the encoded referrer field later
                        int lastSlashIdx = baseUrl.lastIndexOf("/");
                        // For a base URL ending in "/com.example.game" with query "pid=x&c=y",
                        // this gives the store link for com.example.game with referrer
                        // "pid%3Dx%26c%3Dy".
                        String packageId = baseUrl.substring((lastSlashIdx + 1)); //extract the package id from the link. e.g. "com.whatsapp"
                        String playStoreLink = GOOGLE_PREFIX + packageId; //generate play store link e.g. https://play.google.com/store/apps/details?id=com.whatsapp
                        playStoreLink += "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
                        link = playStoreLink;

                        // The WebView is created only to read the platform's default user-agent
                        // string, which the background request sends as its User-Agent.
                        WebView webView = new WebView(context);
                        final String userAgent = webView.getSettings().getUserAgentString();
                        final String modifiedAppUrl = appsflyerLink;

                        // The request runs on its own thread so the blocking network call does not
                        // hold up the launch; its result is only logged.
                        Thread linkSendingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean response = sendLinkToAppsFlyer(modifiedAppUrl, userAgent);
                                if (response) {
                                    Log.d(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
                                } else {
                                    Log.e(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
                                }
                            }
                        });
                        linkSendingThread.start();
                    }
                }
            } else {
                // This branch is reached with a package that has no launch intent and no usable
                // link; stores other than amazon and google open nothing.
                if (store.compareTo("amazon") == 0) {
                    link = AMAZON_PREFIX + packageName;
                } else if (store.compareTo("google") == 0) {
                    link = GOOGLE_PREFIX + packageName;
                } else {
                    Log.e(TAG, "unknow store: " + store);
                    return;
                }
            }

            Intent viewIntent = new Intent();
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //use cause otherwise we will get exception due to NO Context being used
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(link));

            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(viewIntent, 0);
            if (activities.size() == 0) {
                Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open url: " + link + " no matching Intent Activities");
            } else if (activities.size() > 1) {
                // With several matches, if any of them is flagged isDefault the intent stays
                // implicit and the system decides. Otherwise the intent is pinned to the first
                // match as a browsable component. A single match is not pinned and goes through
                // implicitly.
                String genericPackage = null;
                String genericActivity = null;
                boolean firstOption = true;

                for (ResolveInfo resolveInfo : activities) {
                    if (firstOption) {
                        // Keep the first in case we dont find generic default
                        genericPackage = resolveInfo.activityInfo.packageName;
                        genericActivity = resolveInfo.activityInfo.name;
                        firstOption = false;
                    }
                    // A default activity exists, so leave the choice to the system
                    if (resolveInfo.isDefault) {
                        genericActivity = null;
                        break;
                    }
                }

                if (genericPackage != null && genericActivity != null) {
                    viewIntent.setComponent(new ComponentName(genericPackage, genericActivity));
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                }
            }

            context.startActivity(viewIntent);
        } catch (Exception e) {
            Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open, exception: " + e.getMessage());
        }
    }

    /**
     * Returns true on 200 and also on 302; any other status, or an exception, returns false, and
     * the connection is disconnected in every case.
     */
    private boolean sendLinkToAppsFlyer(String trackingLink, String userAgent) {
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(trackingLink);

            if (trackingLink.startsWith("http://")) {
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
            } else {
                // openConnection on an https URL returns an HttpsURLConnection, so this cast
                // succeeds for the links that reach it.
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
            }
            // The header has to be set before connect, because request properties can no longer be
            // changed once the connection is open.
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                Log.e(TAG, "Appsflyer tracking link was sent but redirect=false param was missing from link");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "sendLinkToAppsflyer: " + e.getMessage());
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }
}
